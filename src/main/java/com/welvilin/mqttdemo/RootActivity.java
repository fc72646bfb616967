/*
 * Serves as a common base activity that keeps app-wide state in static fields: one shared Paho
 * MQTT client, the logged-in user's credentials, a registry of live activities and a dialog gate.
 * CreateClient must run before the other MQTT methods, since MQTTConnect, Subscribe,
 * PublishMessage, Disconnect and both callback setters all reach the client through getClient().
 * Each activity hides its title and action bar on creation. After a restart, an activity recreates
 * itself when the stored language no longer matches the locale it saw in onStart. Three dialog
 * helpers (status, broker and logout) share one stack as a gate, so at most one of their dialogs
 * is open at a time.
 */
package com.welvilin.mqttdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import org.apache.http.cookie.Cookie;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class RootActivity extends AppCompatActivity {
    /**
     * Single MQTT connection shared by every activity; it is reset to null at the start of each
     * CreateClient call and stays null if construction fails.
     */
    public static MqttClient client;

    public static String serialNumber;
    public static String secureCode;
    public static String TAG = "FORSTEH MQTT";
    /**
     * Set by the broker dialog's handlers: true after Retry, false after Re-login or a cancel, and
     * also false when the logout dialog is cancelled; MQTTServerMessage returns it.
     */
    public static boolean shouldRetry = false;

    /**
     * Also read by CreateClient to build the client ID.
     */
    public static String username;
    public static String password;
    public static List<Cookie> cookie;

    @Override
    public void onStart() {
        super.onStart();

        // Remembers the locale the activity started with, so onRestart can detect a language
        // change made elsewhere.
        mCurrentLocale = getResources().getConfiguration().locale;
        Log.d("TAG", "DEBUG");
    }

    private Locale mCurrentLocale;

    @Override
    public void onRestart() {
        super.onRestart();
        // Get any potential new locale
        Locale locale = getLocale(this);
        // Was there a locale change or is this the first run
        // after the locale has just been changed
        if ( !locale.equals(mCurrentLocale) ) {
            // Update the locale
            mCurrentLocale = locale;
            // Recreate the Activity so the new locale is applied
            recreate();
        }
    }

    /**
     * Shared by all activities. While it holds any dialog, the message methods below do nothing,
     * so at most one of their dialogs shows app-wide. Buttons and back clear it rather than pop it.
     */
    public static Stack<Dialog> dialogs = new Stack<Dialog>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity in the static list so finishAll can reach it; onDestroy removes
        // it again.
        activities.add(this);
        // requestWindowFeature only works before any content is added, so subclasses must call
        // setContentView after super.onCreate.
        FullScreen();
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activities.remove(this);
    }

    /**
     * Activities array
     **/
    private static ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Call to finish all activities
     **/
    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public void FullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    /**
     * Method which creates the MQTT client for the given server.
     *
     * @param serverPath Server URI.
     * @return True if the client is created.
     */
    public static boolean CreateClient(String serverPath) throws MqttException {
        Random r = new Random();
        // nextInt(98999999) yields 0 to 98999998, so the suffix ranges from 1000000 to 99999998;
        // for username "user1" and a draw of 5 the ID is "m-user11000005".
        String clientID = "m-" + RootActivity.username + (r.nextInt(99000000 - 1) + 1000000);

        // In-memory persistence means in-flight QoS 1 state is lost with the process.
        MemoryPersistence persistence = new MemoryPersistence();
        // Cleared first so that a failed construction leaves client null rather than the previous
        // instance; the MqttException is caught here, so a failure shows up as a false return, not
        // a throw.
        client = null;
        boolean successful = false;

        try {
            client = new MqttClient(serverPath, clientID, persistence);
            setClient(client);
            successful = true;
        } catch (MqttException me) {
            me.printStackTrace();
        }

        return successful;
    }


    /**
     * Method for setting the correct language for application.
     *
     * @param context Base context reference.
     * @return Correct language.
     */
    public static Locale getLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference defaults to "en".
        String language = prefs.getString("language", "en");

        Locale locale;
        SharedPreferences.Editor editor = prefs.edit();
            switch (language) {
                case "sr":
                    language = "sr";
                    break;
                case "en":
                    language = "en";
                    break;
            }

            // Each call writes the language back, so afterwards the preference holds either "en"
            // or "sr"; the first branch gives plain English, the other gives Serbian for Serbia in
            // Latin script.
            if (language == "en") {
                editor.putString("language", "en");
                editor.commit();
                locale = new Locale("en");
            } else {
                editor.putString("language", "sr");
                editor.commit();
                locale = new Locale("sr", "RS", "Latn");
            }

        return locale;
    }

    public void InitializeCallback(){
        // Replaces any earlier callback with handlers that do nothing, so lost connections and
        // arriving messages are ignored; it needs a client already created.
        getClient().setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
    }

    /**
     * Static counterpart used to install a real handler; whichever of the two methods runs last
     * wins.
     */
    public static void SetCallback(MqttCallback callback){
        getClient().setCallback(callback);
    }
    /**
     * Method for establishing connection with MQTT Broker server.
     *
     * @param userName User ID.
     * @param password Password.
     * @return True if connected.
     * @throws MqttException
     */
    public static boolean MQTTConnect(String userName, String password) throws MqttException{
        boolean successful = false;

        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setUserName(userName);
        connOpts.setPassword(password.toCharArray());
        // With a clean session the broker keeps no subscriptions between connections, so Subscribe
        // has to run again after every successful connect.
        connOpts.setCleanSession(true);
        // Keep-alive is 30 seconds and the connect timeout 300 seconds.
        connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        connOpts.setKeepAliveInterval(30);
        connOpts.setConnectionTimeout(300);
        try {
            // An already connected client is dropped forcibly first, because connect on a
            // connected Paho client throws.
            if(RootActivity.getClient().isConnected()){
                RootActivity.getClient().disconnectForcibly();
                Log.d(RootActivity.TAG, "Client closed forcibly!");
            }
            RootActivity.getClient().connect(connOpts);
            successful = true;
        } catch (MqttException me) {
            // A failure is logged with its reason code and cause and reported as false rather than
            // rethrown.
            Log.d(RootActivity.TAG, "Connection attempt failed with reason code = " + me.getReasonCode() +":"+me.getCause());
        }

        return  successful;
    }

    /**
     * Method for subscribing for specific topic.
     * @param topic Specific topic.
     * @return True if subscribed.
     */
    public static boolean Subscribe(String topic){
        MqttClient sub = RootActivity.getClient();
        boolean successful = false;

        try {
            // QoS 1 delivers each message at least once, so handlers may receive duplicates.
            sub.subscribe(topic, 1);
            successful = true;
        }catch (MqttException me){
            me.printStackTrace();
        }
        return successful;
    }

    /**
     * Method for publishing message to MQTT broker with defined parameters.
     * @param clientID User ID.
     * @param msg Message in fixed structure.
     * @return True if published.
     */
    public boolean PublishMessage(byte[] msg, String clientID, String code ){
        // The client ID and code are joined with no separator; for clientID "ABC" and code "123"
        // the topic is "FCU01/ABC123/" followed by MQTTSettings.PublishTopic.
        String topic = "FCU01/" + clientID + code + "/" + MQTTSettings.PublishTopic;
        boolean success = false;

        try {
            MqttMessage message = new MqttMessage();
            // QoS 1, matching Subscribe; the synchronous client's publish waits for the broker's
            // acknowledgement or throws.
            message.setQos(1);
            message.setPayload(msg);
            getClient().publish(topic,message);
            success = true;
        } catch (MqttException me) {
            Log.d(RootActivity.TAG, "Publish failed with reason code = " + me.getReasonCode());
        }
        return success;
    }

    /**
     * Method for disconnecting from MQTT Broker.
     */
    public boolean Disconnect(){
        boolean successful = false;
        try {
            // A graceful disconnect is tried first; if it throws, a forcible one follows, and
            // success of either gives true.
            getClient().disconnect();
            successful = true;
        } catch (MqttException e) {
            try {
                getClient().disconnectForcibly();
                successful = true;
            }catch(MqttException exc){
                exc.printStackTrace();
            }
        }
        return successful;
    }

    /**
     * Method for getting the connected client.
     *
     * @return Returns client.
     */
    public static MqttClient getClient() {
        return client;
    }

    public static void setClient(MqttClient client) {
        RootActivity.client = client;
    }

    /**
     * Dialog for handling server status messages.
     *
     * @param context       Base context reference.
     * @param titleMessage  Status message.
     * @param errorMessage  Server message.
     * @param errorCode     Status code.
     * @param isError       Selection for error messages.
     */
    public void ServerMessage(final Context context, String titleMessage, String errorMessage, String errorCode, boolean isError) {


        // Returns silently while any helper dialog is open, so a second message is dropped, not
        // queued.
        if(dialogs.empty()) {
            AlertDialog.Builder builderServerStatusMessage = new AlertDialog.Builder(context);
            FrameLayout container = new FrameLayout(context);
            builderServerStatusMessage.setView(container);
            final AlertDialog dialogServerStatusMessage = builderServerStatusMessage.create();
            dialogServerStatusMessage.setCanceledOnTouchOutside(false);
            View innerView = dialogServerStatusMessage.getLayoutInflater().inflate(R.layout.server_message, container);

            TextView ServerErrorMessageTitle = innerView.findViewById(R.id.txtMessageTitle);
            TextView ServerErrorMessage = innerView.findViewById(R.id.txtErrorMessage);
            TextView ServerErrorMessageCode = innerView.findViewById(R.id.txtStatusCode);
            Button ok = innerView.findViewById(R.id.btnOk);

            // Pushed before show, so a call made while this dialog is visible finds the gate
            // closed.
            dialogs.push(dialogServerStatusMessage);
            dialogServerStatusMessage.show();

            // Error titles use the buttonoffdark colour and other titles colorPrimaryDark.
            if (isError == true) {
                ServerErrorMessageTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonoffdark));
            } else {
                ServerErrorMessageTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            }
            ServerErrorMessageTitle.setText(titleMessage);
            ServerErrorMessage.setText(errorMessage);
            ServerErrorMessageCode.setText(errorCode);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the whole stack rather than popping reopens the gate for all three
                    // helpers.
                    dialogs.clear();
                    dialogServerStatusMessage.dismiss();
                }
            });

            // Back-button cancel clears the gate too, as OK does.
            dialogServerStatusMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogs.clear();
                }
            });
        }
    }

    /**
     * Dialog for handling MQTT broker connectivity.
     *
     * @param context       Base context reference.
     * @param message       Dialog message.
     */
    public boolean MQTTServerMessage(final Context context, String message) {


        if(dialogs.isEmpty()) {

            AlertDialog.Builder builderMQTTServerMessage = new AlertDialog.Builder(context);
            FrameLayout container = new FrameLayout(context);
            builderMQTTServerMessage.setView(container);
            final AlertDialog dialogMQTTServerMessage = builderMQTTServerMessage.create();
            dialogMQTTServerMessage.setCanceledOnTouchOutside(false);
            View innerView = dialogMQTTServerMessage.getLayoutInflater().inflate(R.layout.mqtt_server_message, container);

            // Same gate ordering as in ServerMessage: push first, then show.
            dialogs.push(dialogMQTTServerMessage);
            dialogMQTTServerMessage.show();


            TextView MQTTServerMessage = innerView.findViewById(R.id.txtMessageTitle);
            Button retry = innerView.findViewById(R.id.btnRetry);
            Button relogIn = innerView.findViewById(R.id.btnRelog);

            MQTTServerMessage.setText(message);

            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shouldRetry = true;
                    dialogs.clear();
                    dialogMQTTServerMessage.dismiss();
                    // The gate was cleared just above, so when Retry reports failure this
                    // recursive call can open a fresh dialog with the dashboard wording.
                    if(!MainDashboardActivity.Retry()) {
                        MQTTServerMessage(context, getString(R.string.mqtt_server_message_on_dashboard));
                    }
                }
            });

            relogIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shouldRetry = false;
                    dialogs.clear();
                    dialogMQTTServerMessage.dismiss();
                }
            });

            dialogMQTTServerMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shouldRetry = false;
                    dialogs.clear();
                    dialogMQTTServerMessage.dismiss();
                }
            });
        }
        // show() does not wait for the user, so this returns the flag as it stood before the call,
        // not the choice made in this dialog.
        return shouldRetry;
    }

    public void LogOutServerMessage(final Context context, String message) {


        if(dialogs.empty()) {
            AlertDialog.Builder builderLogOutServerMessage = new AlertDialog.Builder(context);
            FrameLayout container = new FrameLayout(context);
            builderLogOutServerMessage.setView(container);
            final AlertDialog dialogLogOutServerMessage = builderLogOutServerMessage.create();
            dialogLogOutServerMessage.setCanceledOnTouchOutside(false);
            View innerView = dialogLogOutServerMessage.getLayoutInflater().inflate(R.layout.logout_message, container);

            dialogs.push(dialogLogOutServerMessage);
            dialogLogOutServerMessage.show();


            TextView LogOutServerMessage = innerView.findViewById(R.id.txtMessageTitle);
            Button yes = innerView.findViewById(R.id.btnYes);
            Button no = innerView.findViewById(R.id.btnNo);

            LogOutServerMessage.setText(message);

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.clear();
                    // Clears the local database, then starts CheckServerActivity with CLEAR_TOP,
                    // so any activities above an existing instance of it are finished.
                    DataBaseAdapter dba = new DataBaseAdapter(context);
                    dba.open().clearDatabase();

                    Intent startIntent = new Intent(getBaseContext(), CheckServerActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startIntent);
                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.clear();
                    dialogLogOutServerMessage.dismiss();
                }
            });

            dialogLogOutServerMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling also resets shouldRetry, which the No button leaves unchanged.
                    shouldRetry = false;
                    dialogs.clear();
                    dialogLogOutServerMessage.dismiss();
                }
            });
        }
    }



}
