package com.welvilin.mqttdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckServerActivityTest {

    @Before
    public void setUp() {
        Host.useLoopback();
    }

    @Test
    public void startShowsTheDeviceCheckForm() {
        Activity activity = Host.launchApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(activity instanceof CheckServerActivity);
        assertEquals("Check", ((Button) activity.findViewById(R.id.btnCheckServer)).getText().toString());
        assertEquals("Serial number", ((TextView) activity.findViewById(R.id.txtSerialNumber)).getHint().toString());
    }
}
