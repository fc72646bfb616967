package com.welvilin.mqttdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app here, with Robolectric as its host: settings that point the app at
 * the parts on this machine's loopback (stubs/start.sh), activities launched from the Intents that the
 * app starts, and the screen saved as a picture.
 */
public class Host {

    /** Points MQTTSettings at Debian's mosquitto and the account server of stubs/ on loopback. */
    public static void useLoopback() {
        MQTTSettings.Server = "tcp://127.0.0.1:1883";
        MQTTSettings.userLoginURL = "http://127.0.0.1:8180/login";
        MQTTSettings.userRegisterURL = "http://127.0.0.1:8180/register";
        MQTTSettings.deviceCheckURL = "http://127.0.0.1:8180/device/check";
        MQTTSettings.assignDeviceURL = "http://127.0.0.1:8180/device/assign";
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public static Activity launchApp() {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> activity =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(activity, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity that the app started last, or returns null when it started none. */
    public static Activity launchStarted() {
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started = next;
        }
        return started == null ? null : launch(started);
    }

    /** Runs the main looper until the condition holds: replies from servers arrive on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves a view as it is drawn, at the screen's size, as a PNG. */
    public static void saveScreen(View view, String file) throws IOException {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
