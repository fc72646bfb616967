/*
 * Tests the dashboard against the MQTT broker on loopback. setUp connects a separate watcher
 * client to the User2Machine topic of the account that storeAccount("true") stores, then launches
 * the app, which goes straight to MainDashboardActivity. Commands the dashboard publishes are
 * collected as payload bytes and compared as arrays. Stove status is fed by calling messageArrived
 * directly with a Machine2User topic and idling the main looper, so screen updates can be checked
 * without a stove. tearDown disconnects the watcher and, if still connected, the app's client.
 */
package com.welvilin.mqttdemo;

import static com.welvilin.mqttdemo.CheckServerActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainDashboardActivityTest {
    /**
     * The subscription callback runs on the MQTT client's thread, so a blocking queue hands its
     * payloads to the test thread.
     */
    private final BlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();
    private MqttClient watcher;
    private Activity launcher;
    private MainDashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        Host.useLoopback();
        RootActivity.dialogs.clear();
        // The nanoTime suffix keeps this client's id apart from the app's client and from watchers
        // of earlier tests. The broker drops one of two connections that share an id.
        watcher = new MqttClient(MQTTSettings.Server, "watcher" + System.nanoTime(), new MemoryPersistence());
        watcher.connect();
        // The topic joins the stored serial number FS20190003 and secure code 9150. Subscribing
        // before launch means no command is published before the watcher listens.
        watcher.subscribe("FCU01/FS201900039150/User2Machine", 1, (topic, message) -> commands.add(message.getPayload()));
        CheckServerActivityTest.storeAccount("true");
        launcher = Host.launchApp();
        // launcher is kept so the back test can check that it also finishes.
        dashboard = (MainDashboardActivity) Host.launchStarted();
    }

    @After
    public void tearDown() throws Exception {
        watcher.disconnect();
        // Some tests leave the app's client disconnected, so it is disconnected only when still
        // connected.
        if (RootActivity.getClient().isConnected()) {
            RootActivity.getClient().disconnect();
        }
    }

    private void click(int id) {
        dashboard.findViewById(id).performClick();
    }

    private byte[] nextCommand() throws InterruptedException {
        // poll gives null after 10 seconds without a command, so the array assertion fails instead
        // of hanging.
        return commands.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Each int is cast to byte, which keeps its low 8 bits. messageArrived runs on this thread,
     * and idle then runs any UI work it posted to the main looper.
     */
    private void status(int... bytes) throws Exception {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (byte) bytes[i];
        }
        dashboard.messageArrived("FCU01/FS201900039150/Machine2User", new MqttMessage(payload));
        shadowOf(dashboard.getMainLooper()).idle();
    }

    @Test
    public void refreshGetsTheStovesStatus() throws Exception {
        click(R.id.btnRefresh);

        // Refresh publishes {3, 1, 0}. The test then expects an answer on Machine2User to fill the
        // temperature, power level and date.
        assertArrayEquals(new byte[] {3, 1, 0}, nextCommand());
        Host.await(() -> text(dashboard, R.id.txtTempOut).endsWith(" \u00B0C"));
        assertTrue(text(dashboard, R.id.txtPower).endsWith(". Level"));
        assertFalse(text(dashboard, R.id.txtDate).isEmpty());
    }

    @Test
    public void setTemperaturePublishesFiftyPlusTheSeekBar() throws Exception {
        ((SeekBar) dashboard.findViewById(R.id.seekBarTemperature)).setProgress(15);
        assertEquals("65 \u00B0C", text(dashboard, R.id.txtTemp));

        click(R.id.btnTempSet);
        assertArrayEquals(new byte[] {4, 1, 2, 65}, nextCommand());
    }

    @Test
    public void setPowerPublishesTheLevelAndNotThePrompt() throws Exception {
        Spinner spinner = dashboard.findViewById(R.id.spinnerPower);
        // Position 0 of the spinner is the prompt, and Set power stays unclickable until a level
        // is chosen; level 3 is sent as {4, 1, 3, 3}.
        assertFalse(dashboard.findViewById(R.id.btnSetPower).isClickable());

        spinner.setSelection(3);
        // Idling runs the spinner's selection callback, which is posted to the main looper.
        shadowOf(dashboard.getMainLooper()).idle();
        assertTrue(dashboard.findViewById(R.id.btnSetPower).isClickable());
        click(R.id.btnSetPower);
        assertArrayEquals(new byte[] {4, 1, 3, 3}, nextCommand());
        // The stove's answer selects its level too, so it is waited for before the prompt is chosen.
        Host.await(() -> text(dashboard, R.id.txtPower).equals("3. Level"));

        // Choosing the prompt again makes Set power unclickable.
        spinner.setSelection(0);
        shadowOf(dashboard.getMainLooper()).idle();
        assertFalse(dashboard.findViewById(R.id.btnSetPower).isClickable());
    }

    @Test
    public void switchSetsTheStoveOnAndOff() throws Exception {
        Switch onOff = dashboard.findViewById(R.id.switchONOFF);
        // The switch state is read when Set is clicked: checked sends 1 as the last byte,
        // unchecked sends 0.
        onOff.setChecked(true);
        click(R.id.btnSetONOFF);
        assertArrayEquals(new byte[] {4, 1, 1, 1}, nextCommand());

        onOff.setChecked(false);
        click(R.id.btnSetONOFF);
        assertArrayEquals(new byte[] {4, 1, 1, 0}, nextCommand());
    }

    @Test
    public void statusBytesSetTheScreen() throws Exception {
        // From the asserts: byte 5 is the mode (1 shows ON), byte 7 is the outside temperature
        // (55), and byte 8 is the level (3). Byte 6, 70, sets seek bar progress 20 by the same 50
        // offset as the temperature setting. Nonzero bytes 3 and 4 show "Alarms: ERROR".
        status(9, 0, 0, 0x06, 0x01, 1, 70, 55, 3);
        assertEquals("ON", text(dashboard, R.id.txtOnOff));
        assertEquals("55 \u00B0C", text(dashboard, R.id.txtTempOut));
        assertEquals("3. Level", text(dashboard, R.id.txtPower));
        assertEquals("Alarms: ERROR", text(dashboard, R.id.btnAlarams));
        assertEquals(20, ((SeekBar) dashboard.findViewById(R.id.seekBarTemperature)).getProgress());
        assertEquals(3, ((Spinner) dashboard.findViewById(R.id.spinnerPower)).getSelectedItemPosition());
        assertTrue(((Switch) dashboard.findViewById(R.id.switchONOFF)).isChecked());

        // Mode 6 shows CLEANING and makes the on/off Set button unclickable; zero alarm bytes show
        // "Alarms: OK".
        status(9, 0, 0, 0, 0, 6, 70, 56, 3);
        assertEquals("CLEANING", text(dashboard, R.id.txtOnOff));
        assertFalse(dashboard.findViewById(R.id.btnSetONOFF).isClickable());
        assertEquals("Alarms: OK", text(dashboard, R.id.btnAlarams));

        // Mode 0 shows OFF, makes the button clickable again and unchecks the switch.
        status(9, 0, 0, 0, 0, 0, 70, 57, 2);
        assertEquals("OFF", text(dashboard, R.id.txtOnOff));
        assertTrue(dashboard.findViewById(R.id.btnSetONOFF).isClickable());
        assertFalse(((Switch) dashboard.findViewById(R.id.switchONOFF)).isChecked());

        // A status with 1 in byte 1, and a status one byte shorter, are both expected to be
        // ignored, so the screen keeps OFF and 57 °C from the earlier status.
        status(9, 1, 0, 0, 0, 1, 70, 99, 5);
        status(9, 0, 0, 0, 0, 1, 70, 99);
        assertEquals("OFF", text(dashboard, R.id.txtOnOff));
        assertEquals("57 \u00B0C", text(dashboard, R.id.txtTempOut));
    }

    @Test
    public void offlineModesShowTheirDialogs() throws Exception {
        // Mode 99 shows OFFLINE with a dialog coded 99. Pressing OK takes it off the queue, so the
        // next peek reads the dialog for mode 98.
        status(9, 0, 0, 0, 0, 99, 70, 55, 3);
        assertEquals("OFFLINE", text(dashboard, R.id.txtOnOff));
        assertEquals("Error code: 99", text(RootActivity.dialogs.peek(), R.id.txtStatusCode));
        RootActivity.dialogs.peek().findViewById(R.id.btnOk).performClick();

        status(9, 0, 0, 0, 0, 98, 70, 55, 3);
        assertEquals("STOVE OFFLINE", text(dashboard, R.id.txtOnOff));
        assertEquals("Error code: 98", text(RootActivity.dialogs.peek(), R.id.txtStatusCode));
    }

    @Test
    public void alarmsDialogLightsTheLampsOfTheLastStatus() throws Exception {
        // The alarms dialog shows the last status received, so the status is sent before it opens.
        // With these alarm bytes, only the second of the four checked lamps is expected to be lit.
        status(9, 0, 0, 0x05, 0x04, 1, 70, 55, 3);
        click(R.id.btnAlarams);
        Dialog alarms = ShadowDialog.getLatestDialog();

        int[] lamps = {R.id.txtAlarm1, R.id.txtAlarm2, R.id.txtAlarm3, R.id.txtAlarm11};
        int[] drawables = {R.drawable.diodeoff, R.drawable.diodeon, R.drawable.diodeoff, R.drawable.diodeoff};
        for (int i = 0; i < lamps.length; i++) {
            assertEquals(drawables[i], shadowOf(alarms.findViewById(lamps[i]).getBackground()).getCreatedFromResId());
        }
        // Close is expected to dismiss the alarms dialog.
        alarms.findViewById(R.id.btnClose).performClick();
        assertFalse(alarms.isShowing());
    }

    @Test
    public void logOffAsksAndForgetsTheAccount() {
        click(R.id.btnLogOff);
        // No only closes the question and keeps the account.
        RootActivity.dialogs.peek().findViewById(R.id.btnNo).performClick();
        assertTrue(RootActivity.dialogs.isEmpty());

        click(R.id.btnLogOff);
        // Yes deletes the stored account and starts CheckServerActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it in the task.
        RootActivity.dialogs.peek().findViewById(R.id.btnYes).performClick();
        assertEquals(0, new DataBaseAdapter(dashboard).open().getRowsCount());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CheckServerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lostConnectionOffersRetryThatReconnects() throws Exception {
        // A second client with the same id makes the broker drop the dashboard's connection.
        new MqttClient(MQTTSettings.Server, RootActivity.getClient().getClientId(), new MemoryPersistence()).connect();
        // Losing the connection is expected to put a dialog on RootActivity.dialogs.
        Host.await(() -> !RootActivity.dialogs.isEmpty());

        // Retry reconnects and closes the dialog. A Refresh that then fills the date shows that
        // commands and answers flow again.
        RootActivity.dialogs.peek().findViewById(R.id.btnRetry).performClick();
        assertTrue(RootActivity.getClient().isConnected());
        assertTrue(RootActivity.dialogs.isEmpty());
        click(R.id.btnRefresh);
        Host.await(() -> !text(dashboard, R.id.txtDate).isEmpty());
    }

    @Test
    public void failedPublishShowsTheBrokerDialogAndRelogClosesIt() throws Exception {
        // With the client disconnected, publishing on Refresh fails and the dialog is already
        // queued when the click returns, so it is read without waiting.
        RootActivity.getClient().disconnect();
        click(R.id.btnRefresh);
        Dialog dialog = RootActivity.dialogs.peek();
        assertEquals("The connection to the MQTT server failed. Retry, or log in again.", text(dialog, R.id.txtMessageTitle));

        dialog.findViewById(R.id.btnRelog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(RootActivity.dialogs.isEmpty());
    }

    @Test
    public void languageButtonShowsTheDashboardInSerbian() {
        // The language button starts a new activity, whose Refresh label is read in Serbian.
        click(R.id.btnChangeLanguage1);
        assertEquals("Osveži", text(Host.launchStarted(), R.id.btnRefresh));
    }

    @Test
    public void backFinishesEveryScreenAndDisconnects() {
        // Back on the dashboard finishes it and the launcher activity and disconnects the app's
        // client, so tearDown then skips that client's disconnect.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
        assertTrue(launcher.isFinishing());
        assertFalse(RootActivity.getClient().isConnected());
    }
}
