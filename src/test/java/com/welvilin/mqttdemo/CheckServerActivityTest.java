/*
 * Drives the device-check screen through Robolectric. Each test launches the app with Host, fills
 * the serial number and secure code fields, and clicks Check. It then runs the main looper until
 * the app either starts an activity or puts a message dialog on RootActivity.dialogs.
 * LoginActivityTest and MainDashboardActivityTest reuse the static helpers answerWith, text,
 * check, awaitMessage and storeAccount, so changing them changes those tests too. Tests that reach
 * a server expect the account server and the MQTT broker to be listening on loopback at the ports
 * that Host.useLoopback sets.
 */
package com.welvilin.mqttdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckServerActivityTest {

    @Before
    public void setUp() {
        // useLoopback resets all five MQTTSettings values, which undoes tests such as
        // noServerShowsItsDialog that overwrite a URL in the shared static settings.
        Host.useLoopback();
        // RootActivity.dialogs is static, so a dialog left by an earlier test would make
        // awaitMessage return at once with a stale message.
        RootActivity.dialogs.clear();
    }

    /** Answers every request with the given code and body, as a server that this test plays. */
    static String answerWith(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The response length is fixed here as bytes.length, so the body written next must be
            // exactly that many bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Both overloads cast the found view to TextView, so the id must name a TextView or a subclass
     * such as a Button in that activity or dialog; an absent or other view fails the cast or the
     * call.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each call launches a new app instance and only clicks Check; it does not wait for a server
     * answer, which the caller must await.
     */
    static Activity check(String serialNumber, String secureCode) {
        Activity activity = Host.launchApp();
        ((TextView) activity.findViewById(R.id.txtSerialNumber)).setText(serialNumber);
        ((TextView) activity.findViewById(R.id.txtSecureCode)).setText(secureCode);
        // performClick runs the handler on this thread, so field errors can be read right after
        // check returns, while server answers arrive later.
        activity.findViewById(R.id.btnCheckServer).performClick();
        return activity;
    }

    /**
     * Host.await runs the main looper for up to 20 seconds, then the head dialog's two texts are
     * joined with " / ", for example "The serial number or the secure code is wrong. / Error code:
     * 404".
     */
    static String awaitMessage() {
        Host.await(() -> !RootActivity.dialogs.isEmpty());
        return text(RootActivity.dialogs.peek(), R.id.txtErrorMessage) + " / "
                + text(RootActivity.dialogs.peek(), R.id.txtStatusCode);
    }

    @Test
    public void startShowsTheDeviceCheckForm() {
        Activity activity = Host.launchApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(activity instanceof CheckServerActivity);
        assertEquals("Check", text(activity, R.id.btnCheckServer));
        assertEquals("Serial number", ((TextView) activity.findViewById(R.id.txtSerialNumber)).getHint().toString());
    }

    @Test
    public void checkedDeviceOpensTheLogin() {
        check("FS20190001", "4711");

        // peekNextStartedActivity leaves the Intent in place, so launchStarted can still find and
        // launch it.
        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Host.launchStarted() instanceof LoginActivity);
        // The checked values stay in RootActivity's static fields for the screens that follow.
        assertEquals("FS20190001", RootActivity.serialNumber);
        assertEquals("4711", RootActivity.secureCode);
    }

    @Test
    public void emptyFieldsGiveFieldErrors() {
        // With both fields empty, only the serial number gets an error, so validation stops at the
        // first missing field.
        Activity activity = check("", "");
        assertEquals("Enter the serial number", ((TextView) activity.findViewById(R.id.txtSerialNumber)).getError().toString());
        assertNull(((TextView) activity.findViewById(R.id.txtSecureCode)).getError());

        // A second check launches a fresh activity, so errors set on the first one cannot leak
        // into these assertions.
        activity = check("FS20190001", "");
        assertNull(((TextView) activity.findViewById(R.id.txtSerialNumber)).getError());
        assertEquals("Enter the secure code", ((TextView) activity.findViewById(R.id.txtSecureCode)).getError().toString());
    }

    @Test
    public void refusedCheckShowsItsDialogThatBackCloses() {
        check("FS20190001", "0000");
        assertEquals("The serial number or the secure code is wrong. / Error code: 404", awaitMessage());

        // Back on the dialog is expected to take it off RootActivity.dialogs; idling the looper
        // runs any work the dismissal posted before the queue is checked.
        RootActivity.dialogs.peek().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RootActivity.dialogs.isEmpty());
    }

    @Test
    public void noServerShowsItsDialog() {
        // Nothing listens on loopback port 1, so the connection is refused, and the app reports it
        // with code 0 rather than an HTTP status.
        MQTTSettings.deviceCheckURL = "http://127.0.0.1:1/device/check";
        check("FS20190001", "4711");
        assertEquals("The server can't be reached. Check the internet connection. / Error code: 0", awaitMessage());
    }

    @Test
    public void answerThatIsNotTheDeviceJsonShowsItsDialog() throws Exception {
        // The answer is HTTP 200, but its body is not accepted as the device JSON, so the dialog
        // shows code 2 instead of the status.
        MQTTSettings.deviceCheckURL = answerWith(200, "{\"serial\":\"FS20190001\"}");
        check("FS20190001", "4711");
        assertEquals("The server's answer could not be read. / Error code: 2", awaitMessage());
    }

    @Test
    public void secureCodeShowsAndHides() {
        Activity activity = Host.launchApp();
        TextView secureCode = activity.findViewById(R.id.txtSecureCode);

        // The first click shows the code as plain text (no transformation method), and the second
        // click masks it again.
        activity.findViewById(R.id.chkVisibilitySecureCode).performClick();
        assertNull(secureCode.getTransformationMethod());
        activity.findViewById(R.id.chkVisibilitySecureCode).performClick();
        assertTrue(secureCode.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void languageToggles() {
        Activity activity = Host.launchApp();
        // The language button starts a new activity. launchStarted launches it so its labels are
        // read in the new language.
        activity.findViewById(R.id.btnChangeLanguage).performClick();
        activity = Host.launchStarted();
        assertEquals("Proveri", text(activity, R.id.btnCheckServer));

        activity.findViewById(R.id.btnChangeLanguage).performClick();
        assertEquals("Check", text(Host.launchStarted(), R.id.btnCheckServer));
        // Toggling back stores "en" under "language" in the default shared preferences.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(activity).getString("language", null));
    }

    @Test
    public void savedLanguageIsAppliedAtStart() {
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the second onCreate reads the saved "sr" as a fresh
        // start would.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "sr").commit();
        app.onCreate();

        assertEquals("Proveri", text(Host.launchApp(), R.id.btnCheckServer));
    }

    /**
     * Stores one account for device FS20190003 with secure code 9150 and the current broker URL. A
     * non-null loggedIn also records a logged-in entry; null leaves the account stored but not
     * logged in.
     */
    static void storeAccount(String loggedIn) {
        DataBaseAdapter dbAdapter = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        dbAdapter.insertUserData("ana", "secret", "FS20190003", "9150", MQTTSettings.Server);
        if (loggedIn != null) {
            dbAdapter.insertLoggedIn("ana", loggedIn);
        }
    }

    @Test
    public void returningLoggedInUserGoesToTheDashboard() {
        // With a logged-in account stored before launch, the app skips the device check, opens the
        // dashboard and connects its MQTT client.
        storeAccount("true");
        Host.launchApp();

        assertTrue(Host.launchStarted() instanceof MainDashboardActivity);
        assertTrue(RootActivity.getClient().isConnected());
    }

    @Test
    public void returningUserNotLoggedInGetsRetryAndRelog() {
        storeAccount(null);
        Host.launchApp();
        // Relog is expected to delete the stored account, leaving zero rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRelog).performClick();
        assertEquals(0, new DataBaseAdapter(RuntimeEnvironment.getApplication()).open().getRowsCount());

        // Relog removed the row, so the account is stored again before Retry is tried.
        storeAccount(null);
        Host.launchApp();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRetry).performClick();
        assertTrue(Host.launchStarted() instanceof MainDashboardActivity);
    }
}
