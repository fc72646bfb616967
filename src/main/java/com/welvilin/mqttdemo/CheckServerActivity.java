/*
 * Device check screen, which also starts the app for a user who is already stored. onCreate opens
 * the local database and calls CheckIfUserLoggedIn before the form is wired. If a stored row
 * exists, that method either connects to MQTT and opens the dashboard, or asks the user to retry
 * or log in again. Otherwise the user enters a serial number and secure code, which are validated
 * and posted through an HttpPostClient. The reply arrives in onHttpPostResponseCheckDevice, which
 * stores the returned values and opens LoginActivity. The adapter is closed in onPause and
 * reopened in onResume.
 */
package com.welvilin.mqttdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckServerActivity extends RootActivity implements TaskCompleted {

    private AutoCompleteTextView mSerialNumber;
    private AutoCompleteTextView mSecureCode;
    private CheckBox mSecureCodeVisible;

    /**
     * Opened in onCreate and onResume, closed in onPause, onDestroy and on back press; queries
     * only work between an open and the next close.
     */
    DataBaseAdapter dbAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_check);

        dbAdapter = new DataBaseAdapter(this);
        // open returns the same adapter, so the reassignment keeps the same object; it must run
        // before CheckIfUserLoggedIn, which queries the database.
        dbAdapter = dbAdapter.open();

        CheckIfUserLoggedIn();

        // Set up the device check form.
        mSerialNumber = findViewById(R.id.txtSerialNumber);
        mSecureCode = findViewById(R.id.txtSecureCode);
        mSecureCodeVisible = findViewById(R.id.chkVisibilitySecureCode);

        // A null transformation shows the secure code as plain text, and a new
        // PasswordTransformationMethod masks it again.
        mSecureCodeVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSecureCodeVisible.isChecked()) {
                    mSecureCode.setTransformationMethod(null);
                } else {
                    mSecureCode.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        Button check_server_button = findViewById(R.id.btnCheckServer);
        if (check_server_button != null) {
            check_server_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh HttpPostClient is built on every click because an AsyncTask instance
                    // can be executed only once.
                    HttpPostClient httpPostClient = new HttpPostClient(CheckServerActivity.this);

                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The clicked view's window token is used to hide the soft keyboard before
                        // the progress dialog appears.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    attemptServerCheck(httpPostClient);
                }
            });
        }
        // Starting this activity again re-inflates the layout, so strings load under the locale
        // that setLocale(1) has just switched to.
        final Intent refresh = new Intent(this, CheckServerActivity.class);
        Button change_language_button = findViewById(R.id.btnChangeLanguage);

        change_language_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
    // Call the custom method.
                ((App)getApplicationContext()).setLocale(1);
    // Refresh the current activity.
                startActivity(refresh);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press runs finishAll instead of the default back handling, then closes the
        // database.
        finishAll();
        dbAdapter.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    protected void onPause(){
        // The database is closed before super.onPause and reopened in onResume, so it is held only
        // while this screen is in the foreground.
        dbAdapter.close();

        super.onPause();
    }

    @Override
    protected void onResume() {
        dbAdapter.open();

        super.onResume();
    }

    @Override
    public void onHttpPostResponseCheckDevice(String[] result) {
        // result[0] is the HTTP status as a string. result[1] is the response body or an exception
        // message, as built by HttpPostClient. Only a status equal to HTTP_OK_200 is parsed as
        // JSON.
        if (result[0].equals(MQTTSettings.HTTP_OK_200)){
            try {
                JSONObject reader = new JSONObject(result[1]);

                // The serial number and secure code from the server reply, not the values typed
                // in, are stored before LoginActivity opens. Missing tags throw JSONException and
                // show the JSON error dialog.
                serialNumber = reader.getString(MQTTSettings.json_SerialNumberTag);
                secureCode = reader.getString(MQTTSettings.json_SecureCodeTag);

                Intent loginIntent = new Intent(CheckServerActivity.this, LoginActivity.class);
                startActivity(loginIntent);

            } catch (JSONException e) {
                ServerMessage(this,
                        getString(R.string.server_title_error),
                        getString(R.string.sever_body_error_check_device_json), getString(R.string.general_error_code) +
                                MQTTSettings.Server_json_error, true);
                e.printStackTrace();
            }
        }
        else if (result[0].equals(MQTTSettings.NO_INTERNET_CONNECTION_0)){
            ServerMessage(this,
                    getString(R.string.server_title_error),
                    getString(R.string.server_no_connection), getString(R.string.general_error_code) +
                            result[0], true);
        }
        else {
            ServerMessage(this,
                    getString(R.string.server_title_error),
                    getString(R.string.sever_body_error_check_device), getString(R.string.general_error_code) +
                            result[0], true);
        }
    }

    /**
     * This screen only sends checkDevice requests, so the other TaskCompleted callbacks are left
     * empty.
     */
    @Override
    public void onHttpPostResponseRegisterUser(String[] result) {

    }

    @Override
    public void onHttpPostResponseLogIn(String[] result) {

    }

    @Override
    public void onHttpPostResponseDeviceAssign(String[] result) {

    }

    @Override
    public void FullScreen() {
    }

    /**
     * Does nothing when the table is empty. Row indexes follow the table's column order: 1
     * USERNAME, 2 PASSWORD, 5 URL, 6 LOGGED_IN.
     */
    public void CheckIfUserLoggedIn() {
        if (dbAdapter.getRowsCount() != 0) {
            final String[] data = dbAdapter.getFirstRow();

            // A LOGGED_IN value of "false" or an empty string leads to a dialog offering an MQTT
            // retry or a fresh login; any other value counts as logged in.
            if (data[6].equals("false") || data[6].equals("")) {
                final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);

                FrameLayout container = new FrameLayout(this);
                errorMessage.setView(container);

                // The dialog is shown before its inflated views are looked up and filled in; the
                // layout was inflated into the container that was set as the dialog's view.
                final AlertDialog alertDialog = errorMessage.create();

                LayoutInflater inflater = alertDialog.getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.mqtt_server_message, container);
                alertDialog.show();

                TextView title = dialogLayout.findViewById(R.id.txtMessageTitle);
                TextView message = dialogLayout.findViewById(R.id.txtErrorMessage);
                Button button_mqtt_retry = dialogLayout.findViewById(R.id.btnRetry);
                Button button_log_again = dialogLayout.findViewById(R.id.btnRelog);

                title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonoffdark));
                title.setText(getString(R.string.mqtt_server_title));
                message.setText(getString(R.string.mqtt_server_message_on_dashboard));

                button_mqtt_retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry builds the client from the stored URL and connects with the stored
                        // username and password. It opens the dashboard only if the connection
                        // succeeds.
                        boolean initialized = false;
                        boolean connected = false;

                        try {
                            initialized = CreateClient(data[5]);
                            InitializeCallback();
                            if (initialized) {
                                connected = MQTTConnect(data[1], data[2]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If an exception comes after the client was created, connected takes
                            // the value of initialized. So a thrown MQTTConnect after a successful
                            // CreateClient still opens the dashboard, while a failed or throwing
                            // CreateClient leads to the error dialog.
                            connected = initialized;
                        }

                        if (connected) {
                            Intent intent = new Intent(CheckServerActivity.this, MainDashboardActivity.class);
                            startActivity(intent);
                        }
                        else {
                            ServerMessage(CheckServerActivity.this,
                                    getString(R.string.mqtt_server_title),
                                    getString(R.string.mqtt_server_message_on_startup), getString(R.string.general_error_code) +
                                            MQTTSettings.MQTT_error, true);
                        }
                        alertDialog.dismiss();
                    }
                });

                button_log_again.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting every row means the next start finds no stored user; dismissing
                        // leaves the device check form for a new login.
                        dbAdapter.clearDatabase();
                        alertDialog.dismiss();
                    }
                });
            }
            else {
                // For a logged-in user the connection attempt's outcome is ignored, and any
                // exception is only logged; the dashboard opens in every case.
                boolean initialized = false;

                try {
                    initialized = CreateClient(data[5]);
                    InitializeCallback();
                    if (initialized) {
                        MQTTConnect(data[1], data[2]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, MainDashboardActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Both fields are validated first; the request is sent only when both are non-empty.
     */
    private void attemptServerCheck(HttpPostClient client) {

        // Reset errors.
        mSerialNumber.setError(null);
        mSecureCode.setError(null);

        // Store values at the time of the check attempt.
        String serialNumber = mSerialNumber.getText().toString();
        String secureCode = mSecureCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a serial number.
        if (TextUtils.isEmpty(serialNumber)) {
            mSerialNumber.setError(getResources()
                    .getString(R.string.enter_serial_number_string));
            focusView = mSerialNumber;
            cancel = true;
        }

        // The secure code is flagged only when a serial number was given, so at most one field
        // shows an error and gets focus. Example: both empty flags only the serial number.
        if (TextUtils.isEmpty(secureCode) && !TextUtils.isEmpty(serialNumber)) {
            mSecureCode.setError(getResources()
                    .getString(R.string.enter_password_string));
            focusView = mSecureCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the check and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The order of the parameters must match HttpPostClient's checkDevice case: mode,
            // serial number, pin, URL.
            String[] params = {MQTTSettings.checkDevice, serialNumber,
                    secureCode, MQTTSettings.deviceCheckURL};
            client.execute(params);
        }
    }
}
