/*
 * Covers the login screen that follows a successful device check. loginScreen checks device
 * FS20190002 with secure code 2684 and launches the screen the app starts. register fills the six
 * fields of the dialog that btnRegister opens and presses OK, and logIn fills the credentials and
 * presses Log in. Server messages are read with awaitMessage. Every test instance appends
 * System.nanoTime to its username, because the account server keeps registered names in memory
 * between tests and refuses a repeated name with 409.
 */
package com.welvilin.mqttdemo;

import static com.welvilin.mqttdemo.CheckServerActivityTest.answerWith;
import static com.welvilin.mqttdemo.CheckServerActivityTest.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final String username = "user" + System.nanoTime();

    @Before
    public void setUp() {
        Host.useLoopback();
        RootActivity.dialogs.clear();
    }

    private static Activity loginScreen() {
        // This device and secure code are what the dashboard test later expects to find stored
        // with the account after login.
        CheckServerActivityTest.check("FS20190002", "2684");
        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.launchStarted();
    }

    /**
     * fields needs at least six values, in the order of ids; fewer throw
     * ArrayIndexOutOfBoundsException. OK is pressed whether or not the values are valid, and the
     * dialog is returned so callers can read its field errors.
     */
    private static Dialog register(Activity activity, String... fields) {
        activity.findViewById(R.id.btnRegister).performClick();
        // The latest dialog is the register dialog that the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.txtUsername, R.id.txtPassword, R.id.txtRepeatPassword, R.id.txtFirstName,
                R.id.txtLastName, R.id.txtEmail};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.findViewById(R.id.btnOK).performClick();
        return dialog;
    }

    private Activity logIn(Activity activity, String password) {
        ((TextView) activity.findViewById(R.id.btnUsername)).setText(username);
        ((TextView) activity.findViewById(R.id.btnPassword)).setText(password);
        activity.findViewById(R.id.btnLogIn).performClick();
        return activity;
    }

    /**
     * Registers with password "pw", waits for the message dialog, closes it with OK and logs in,
     * but does not wait for the login's result.
     */
    private void registerAndLogIn(Activity activity) {
        register(activity, username, "pw", "pw", "Ana", "Ras", "ana@example.com");
        awaitMessage();
        // OK is expected to take the dialog off RootActivity.dialogs, so the next awaitMessage
        // waits for a new message instead of rereading this one.
        RootActivity.dialogs.peek().findViewById(R.id.btnOk).performClick();
        logIn(activity, "pw");
    }

    @Test
    public void registerShowsSuccessAndRefusesATakenUsername() {
        Activity activity = loginScreen();
        // The names differ only in a non-ASCII last letter. The third registration is accepted
        // only if those letters reach the server as distinct usernames; the repeat of the first
        // name is refused with 409.
        register(activity, username + "Ђ", "pw", "pw", "Ana", "Ras", "ana@example.com");
        assertEquals("The account is registered. You can log in now. / Code: 200", awaitMessage());

        RootActivity.dialogs.peek().findViewById(R.id.btnOk).performClick();
        register(activity, username + "Ђ", "pw", "pw", "Ana", "Ras", "ana@example.com");
        assertEquals("The account could not be registered. / Error code: 409", awaitMessage());

        RootActivity.dialogs.peek().findViewById(R.id.btnOk).performClick();
        register(activity, username + "Ж", "pw", "pw", "Ana", "Ras", "ana@example.com");
        assertEquals("The account is registered. You can log in now. / Code: 200", awaitMessage());
    }

    @Test
    public void registerNamesEachMissingFieldAndAPasswordMismatch() {
        Activity activity = loginScreen();
        // full is a valid form. Each pass of the loop clears only field i and expects errors[i] on
        // ids[i].
        String[] full = {username, "pw", "pw", "Ana", "Ras", "ana@example.com"};
        int[] ids = {R.id.txtUsername, R.id.txtPassword, R.id.txtRepeatPassword, R.id.txtFirstName,
                R.id.txtLastName, R.id.txtEmail};
        String[] errors = {"Enter a username", "Enter a password", "Repeat the password", "Enter your first name",
                "Enter your last name", "Enter your e-mail"};
        for (int i = 0; i < ids.length; i++) {
            // Cloning keeps the fields cleared in earlier passes filled again.
            String[] fields = full.clone();
            fields[i] = "";
            Dialog dialog = register(activity, fields);
            assertEquals(errors[i], ((TextView) dialog.findViewById(ids[i])).getError().toString());
            // Each click on btnRegister opens a new dialog, so each failed one is dismissed before
            // the next pass.
            dialog.dismiss();
        }
        Dialog dialog = register(activity, username, "pw", "other", "Ana", "Ras", "ana@example.com");
        assertEquals("The passwords do not match",
                ((TextView) dialog.findViewById(R.id.txtRepeatPassword)).getError().toString());
        // None of the invalid forms produced a message dialog.
        assertTrue(RootActivity.dialogs.isEmpty());
    }

    @Test
    public void loginAssignsTheDeviceAndOpensTheDashboard() {
        registerAndLogIn(loginScreen());

        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Host.launchStarted() instanceof MainDashboardActivity);
        assertTrue(RootActivity.getClient().isConnected());
        // Columns 1 to 5 of the first row are compared as username, password, serial number,
        // secure code and broker URL; column 0 is not checked.
        String[] row = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open().getFirstRow();
        assertEquals(username + " pw FS20190002 2684 " + MQTTSettings.Server,
                String.join(" ", row[1], row[2], row[3], row[4], row[5]));
    }

    @Test
    public void passwordImeActionLogsIn() {
        Activity activity = loginScreen();
        ((TextView) activity.findViewById(R.id.btnUsername)).setText(username);
        ((TextView) activity.findViewById(R.id.btnPassword)).setText("wrong");
        ((TextView) activity.findViewById(R.id.btnPassword)).onEditorAction(R.id.login);
        assertEquals("Wrong username or password. / Error code: 401", awaitMessage());
    }

    @Test
    public void alreadyAssignedDeviceStillOpensTheDashboard() throws Exception {
        // A 501 whose body carries error code "0002" with "Already exists." is treated as success,
        // so the dashboard still opens.
        MQTTSettings.assignDeviceURL = answerWith(501,
                "{\"err\":{\"message\":{\"code\":\"0002\",\"message\":\"Already exists.\"}}}");
        registerAndLogIn(loginScreen());

        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Host.launchStarted() instanceof MainDashboardActivity);
    }

    @Test
    public void refusedAssignShowsItsDialog() throws Exception {
        Activity activity = loginScreen();
        // A 501 with any other body is shown as a failure with the HTTP status as its code.
        MQTTSettings.assignDeviceURL = answerWith(501, "{\"err\":\"Other.\"}");
        registerAndLogIn(activity);
        assertEquals("The device could not be assigned to the account. / Error code: 501", awaitMessage());

        // The account is already registered and the activity is still open, so only the login is
        // repeated, this time against a 404 from the assign URL.
        RootActivity.dialogs.clear();
        MQTTSettings.assignDeviceURL = answerWith(404, "{}");
        logIn(activity, "pw");
        assertEquals("The device could not be assigned to the account. / Error code: 404", awaitMessage());
    }

    @Test
    public void refusingBrokerShowsItsDialogAndForgetsTheAccount() {
        // Nothing listens on loopback port 1. The MQTT connection fails with code 1, the stored
        // account is deleted, and no new activity is started.
        MQTTSettings.Server = "tcp://127.0.0.1:1";
        registerAndLogIn(loginScreen());

        assertEquals("Could not connect to the MQTT server. / Error code: 1", awaitMessage());
        assertEquals(0, new DataBaseAdapter(RuntimeEnvironment.getApplication()).open().getRowsCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
