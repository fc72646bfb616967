package com.welvilin.mqttdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not a test of the suite): Robolectric is its Android host, and stubs/start.sh runs
 * the parts it talks to on loopback. It launches App and the launcher activity and saves the screen to
 * target/screen-1.png. Given -Ddevice=SERIAL,PIN and -Daccount=USERNAME,PASSWORD it goes on as a user
 * would: checks the device, registers the account, logs in, has the device assigned and presses Refresh
 * on the dashboard, saving each screen and dialog that it reaches as the next target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        Host.useLoopback();
        Activity activity = Host.launchApp();
        save(activity);
        if (System.getProperty("device") == null || System.getProperty("account") == null) {
            return;
        }
        String[] device = System.getProperty("device").split(",");
        String[] account = System.getProperty("account").split(",");

        type(activity, R.id.txtSerialNumber, device[0]);
        type(activity, R.id.txtSecureCode, device[1]);
        activity.findViewById(R.id.btnCheckServer).performClick();
        activity = next(activity);

        activity.findViewById(R.id.btnRegister).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        type(register, R.id.txtUsername, account[0]);
        type(register, R.id.txtPassword, account[1]);
        type(register, R.id.txtRepeatPassword, account[1]);
        type(register, R.id.txtFirstName, account[0]);
        type(register, R.id.txtLastName, account[0]);
        type(register, R.id.txtEmail, account[0] + "@example.com");
        save(register);
        register.findViewById(R.id.btnOK).performClick();
        Host.await(() -> !RootActivity.dialogs.isEmpty());
        save(RootActivity.dialogs.peek());
        RootActivity.dialogs.peek().findViewById(R.id.btnOk).performClick();

        type(activity, R.id.btnUsername, account[0]);
        type(activity, R.id.btnPassword, account[1]);
        activity.findViewById(R.id.btnLogIn).performClick();
        activity = next(activity);

        TextView temperature = activity.findViewById(R.id.txtTempOut);
        activity.findViewById(R.id.btnRefresh).performClick();
        Host.await(() -> temperature.getText().length() > 0 || !RootActivity.dialogs.isEmpty());
        save(activity);
    }

    /** Waits for the screen that the app starts, or for its message dialog, and saves what shows. */
    private Activity next(Activity activity) throws Exception {
        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || !RootActivity.dialogs.isEmpty());
        if (!RootActivity.dialogs.isEmpty()) {
            save(RootActivity.dialogs.peek());
            throw new AssertionError("the app shows a message; see the last screen saved");
        }
        activity = Host.launchStarted();
        save(activity);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void save(Activity activity) throws Exception {
        Host.saveScreen(activity.getWindow().getDecorView(), "target/screen-" + ++screens + ".png");
    }

    private void save(Dialog dialog) throws Exception {
        Host.saveScreen(dialog.getWindow().getDecorView(), "target/screen-" + ++screens + ".png");
    }
}
