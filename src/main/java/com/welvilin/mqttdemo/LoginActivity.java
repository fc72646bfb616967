/*
 * Shows a login form and a registration dialog, checks the entries, and sends them as POST
 * requests through HttpPostClient; each result comes back through one of the TaskCompleted
 * callbacks. After a successful login, the credentials are copied into RootActivity's static
 * fields and a device-assignment request is sent with RootActivity's serial number and secure
 * code. When assignment succeeds, or the server reports the device as already assigned, the
 * database is reduced to one row of this user's data. The MQTT client is then created and
 * connected from values read back out of that row, and the dashboard is started. A failure after
 * login clears the stored row and shows a server message. The database adapter is opened in
 * onCreate and onResume and closed in onPause, onDestroy and onBackPressed.
 */
package com.welvilin.mqttdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Each callback receives a String array whose first element is compared with the status strings in
 * MQTTSettings; the device-assignment callback also compares the second element with a JSON error
 * text.
 */
public class LoginActivity extends RootActivity implements TaskCompleted {


    /**
     * The initial array is replaced by dbAdapter.getFirstRow() after every stored login; only
     * indices 1 and 2 (passed to MQTTConnect) and 5 (passed to CreateClient) are read.
     */
    private String[] data = new String[7];
    /**
     * The callbacks below read and write through this adapter, so they rely on it having been
     * reopened in onResume.
     */
    DataBaseAdapter dbAdapter;

    // UI references.
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private Button mRegisterView;
    private Button mSigInView;
    /**
     * Captured from the form in attemptLogin and held until the login response arrives, when
     * onHttpPostResponseLogIn copies them into RootActivity.
     */
    private String username;
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        dbAdapter = new DataBaseAdapter(this);
        // The field keeps whatever reference open() returns.
        dbAdapter = dbAdapter.open();


        mUsernameView = findViewById(R.id.btnUsername);
        mPasswordView = findViewById(R.id.btnPassword);
        mRegisterView = findViewById(R.id.btnRegister);
        mSigInView = findViewById(R.id.btnLogIn);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the layout's custom login action or IME_NULL, which is sent when Enter is
                // pressed on a hardware keyboard, submits the form; returning true marks the event
                // as handled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        if(mSigInView !=null){
            mSigInView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View view){
                    // Hides the soft keyboard, using the clicked button's window token, before the
                    // request starts.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                view.getWindowToken(), 0);
                    }
                    attemptLogin();
                }
        });
        }

        if(mRegisterView != null){
            mRegisterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptRegister();

                }
            });
        }

    }







    /**
     * Attempts to log in with the username and password from the login form.
     * If a field is missing, the error is presented and no actual login
     * attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        username = mUsernameView.getText().toString();
        password = mPasswordView.getText().toString();

        // At most one of the two checks below can fail, because the password check runs only when
        // a username was entered; so focusView is set exactly when cancel is true and is not null
        // when requestFocus is called.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid user login info
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.general_form_validation_request_username));
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password, if the user entered a username.
        if (TextUtils.isEmpty(password) && ! TextUtils.isEmpty(username)) {
            mPasswordView.setError(getString(R.string.general_form_validation_request_password));
            focusView = mPasswordView;
            cancel = true;
        }



        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // A new HttpPostClient is made for each request; the result arrives later through
            // onHttpPostResponseLogIn.
            HttpPostClient userLoginTask = new HttpPostClient(this);
            UserLoginTask(userLoginTask, username, password);

        }
    }

    /**
     * The dialog stays open until every field is filled and both passwords match; it then sends
     * the registration request and closes itself.
     */
    private void attemptRegister(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        FrameLayout container = new FrameLayout(this);

        builder.setView(container);

        final AlertDialog alertDialog = builder.create();
        // ADJUST_RESIZE shrinks the dialog window when the keyboard appears, so the lower fields
        // stay reachable.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.register_new_user, container);

        alertDialog.show();


        final TextView errorText = layout.findViewById(R.id.txtErrorRegister);
        final EditText username = layout.findViewById(R.id.txtUsername);
        final EditText password = layout.findViewById(R.id.txtPassword);
        final EditText repeat_password = layout.findViewById(R.id.txtRepeatPassword);
        final EditText first_Name = layout.findViewById(R.id.txtFirstName);
        final EditText last_Name = layout.findViewById(R.id.txtLastName);
        final EditText email = layout.findViewById(R.id.txtEmail);

        Button dialogButton = layout.findViewById(R.id.btnOK);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the errors from the previous press, so only the field that fails this
                // time shows one.
                username.setError(null);
                password.setError(null);
                repeat_password.setError(null);
                first_Name.setError(null);
                last_Name.setError(null);
                email.setError(null);


                String Username_T = username.getText().toString();
                String password_T = password.getText().toString();
                String re_password_T = repeat_password.getText().toString();
                String F_Name_T = first_Name.getText().toString();
                String L_Name_T = last_Name.getText().toString();
                String email_T = email.getText().toString();
                // The generic request text is set on every press, whether or not the checks pass.
                errorText.setText(getString(R.string.general_form_validation_request));

                // Checks run in field order and stop at the first empty field, so each press shows
                // one error; the password match is checked only after all fields are filled.
                // Example: with the email empty and the passwords different, only the email error
                // appears.
                if (TextUtils.isEmpty(Username_T)) {
                    username.setError(getString(R.string.general_form_validation_request_username));
                    username.requestFocus();

                } else if (TextUtils.isEmpty(password_T)) {
                    password.setError(getString(R.string.general_form_validation_request_password));
                    password.requestFocus();

                } else if (TextUtils.isEmpty(re_password_T)) {
                    repeat_password.setError(getString(R.string.general_form_validation_request_password_repeat));
                    repeat_password.requestFocus();

                } else if (TextUtils.isEmpty(F_Name_T)) {
                    first_Name.setError(getString(R.string.general_form_validation_request_first_name));
                    first_Name.requestFocus();

                } else if (TextUtils.isEmpty(L_Name_T)) {
                    last_Name.setError(getString(R.string.general_form_validation_request_last_name));
                    last_Name.requestFocus();
                } else if (TextUtils.isEmpty(email_T)) {
                    email.setError(getString(R.string.general_form_validation_request_email));
                    email.requestFocus();
                } else if (!password_T.equals(re_password_T)) {
                    repeat_password.setError(getString(R.string.general_form_validation_request_passwords_dont_match));
                    repeat_password.requestFocus();
                } else {
                    // LoginActivity.this is needed here because this refers to the click listener.
                    HttpPostClient userRegisterTask = new HttpPostClient(LoginActivity.this);
                    UserRegisterTask(userRegisterTask, Username_T, password_T, F_Name_T, L_Name_T, email_T);
                    // The dialog closes as soon as the request starts; the outcome is reported
                    // later by onHttpPostResponseRegisterUser.
                    alertDialog.dismiss();
                }

            }
        });
    }

    private void UserLoginTask(HttpPostClient task, String username, String password){
        // The first argument names the request kind and the last is the URL, with the form values
        // in between.
        task.execute(MQTTSettings.loginUser, username, password, MQTTSettings.userLoginURL);
    }

    private void UserRegisterTask(HttpPostClient task, String username, String password, String f_name, String l_name, String email){
        // Same layout as the login call: request kind first, URL last, and the five form values in
        // between.
        task.execute(MQTTSettings.registerUser, username, password, f_name, l_name, email, MQTTSettings.userRegisterURL);
    }

    @Override
    public void onBackPressed() {
        // Calls RootActivity's finishAll instead of the default back handling, then closes the
        // adapter.
        finishAll();
        dbAdapter.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    protected void onPause() {
        // Closing here and reopening in onResume keeps the database open only while the activity
        // is in the foreground.
        dbAdapter.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        dbAdapter.open();
        super.onResume();
    }

    /**
     * Overrides RootActivity's FullScreen with an empty body, so nothing is done when it is called
     * on this activity.
     */
    @Override
    public void FullScreen() {

    }


    @Override
    public void onHttpPostResponseRegisterUser(String[] result) {
        // Only "200" counts as success; "0" shows the no-connection message, and any other code
        // shows the registration error followed by that code. The last ServerMessage argument is
        // false only in the success case.
        if(result[0].equals(MQTTSettings.HTTP_OK_200)){
            ServerMessage(this, getString(R.string.server_title_success),
                    getString(R.string.sever_body_success_register_user), getString(R.string.general_success_code) + MQTTSettings.HTTP_OK_200, false);
        }
        else{
            if(result[0].equals(MQTTSettings.NO_INTERNET_CONNECTION_0)){
                ServerMessage(this, getString(R.string.server_title_error),
                        getString(R.string.server_no_connection), getString(R.string.general_error_code) + result[0], true);
            }
            else{
                ServerMessage(this, getString(R.string.server_title_error),
                        getString(R.string.sever_body_error_register_user), getString(R.string.general_error_code) + result[0], true);
            }

        }
    }







    @Override
    public void onHttpPostResponseLogIn(String[] result) {
        if(result[0].equals(MQTTSettings.HTTP_OK_200)){
            //now assign device
            RootActivity.username = username;
            RootActivity.password = password;
            HttpPostClient assignDeviceTask = new HttpPostClient(LoginActivity.this);
            assignDeviceTask.execute(MQTTSettings.assignDevice, RootActivity.serialNumber, RootActivity.secureCode, MQTTSettings.assignDeviceURL);
        }
        else{
            if(result[0].equals(MQTTSettings.NO_INTERNET_CONNECTION_0)){
                ServerMessage(this, getString(R.string.server_title_error),
                        getString(R.string.server_no_connection), getString(R.string.general_error_code) + result[0], true);
            }
            else{
                ServerMessage(this, getString(R.string.server_title_error),
                        getString(R.string.sever_body_error_login_user), getString(R.string.general_error_code) + result[0], true);
            }

        }
    }

    /**
     * Two outcomes lead to MQTT setup: "200", or "501" together with the exact "Already exists"
     * error body. Any other "501" body, or any other code except "0", clears the stored data and
     * shows the assignment error; "0" shows the no-connection message and leaves the stored data
     * in place.
     */
    @Override
    public void onHttpPostResponseDeviceAssign(String[] result) {
        // If assign successful ==> connect devices to MQTT
        if(result[0].equals(MQTTSettings.HTTP_OK_200)){
            // Store the user data and connect to the MQTT server
            if((dbAdapter.getRowsCount() == 0)){
                dbAdapter.insertUserData(RootActivity.username, RootActivity.password, RootActivity.serialNumber, RootActivity.secureCode, MQTTSettings.Server);
            }
            else{
                dbAdapter.clearDatabase();
                dbAdapter.insertUserData(RootActivity.username, RootActivity.password, RootActivity.serialNumber, RootActivity.secureCode, MQTTSettings.Server);
            }
            data = dbAdapter.getFirstRow();
            boolean MQTT_create = false;
            boolean MQTT_connect = false;
            // Any exception here leaves MQTT_connect false, because MQTTConnect is the last call,
            // so the flow always ends in the failure branch below.
            try {

                MQTT_create = CreateClient(data[5]);
                // InitializeCallback runs whether or not CreateClient succeeded; MQTTConnect runs
                // only after a successful create.
                InitializeCallback();
                if(MQTT_create){
                    MQTT_connect = MQTTConnect(data[1], data[2]);
                }
            }catch(Exception e){
                e.printStackTrace();
            }


            if (MQTT_create && MQTT_connect){
                startActivity(new Intent(LoginActivity.this, MainDashboardActivity.class));
            }
            else{
                // A failed setup removes the row just stored, so no saved login remains.
                if(dbAdapter.getRowsCount() != 0){
                    dbAdapter.clearDatabase();
                }
                ServerMessage(LoginActivity.this,  getString(R.string.mqtt_server_title),
                        getString(R.string.mqtt_server_message_on_startup), getString(R.string.general_error_code) + MQTTSettings.MQTT_error, true);
            }
        }
        else{
            if(result[0].equals(MQTTSettings.HTTP_NOT_IMPLEMENTED_501)){
                // Device already assigned ==> connect as well
                if(result[1].equals("{\"err\":{\"message\":{\"code\":\"0002\",\"message\":\"Already exists.\"}}}\n")){

                    // Same store, connect and navigate sequence as in the "200" case.
                    if((dbAdapter.getRowsCount() == 0)){
                        dbAdapter.insertUserData(RootActivity.username, RootActivity.password, RootActivity.serialNumber, RootActivity.secureCode, MQTTSettings.Server);
                    }
                    else{
                        dbAdapter.clearDatabase();
                        dbAdapter.insertUserData(RootActivity.username, RootActivity.password, RootActivity.serialNumber, RootActivity.secureCode, MQTTSettings.Server);
                    }
                    data = dbAdapter.getFirstRow();
                    boolean MQTT_create = false;
                    boolean MQTT_connect = false;
                    try {

                        MQTT_create = CreateClient(data[5]);
                        InitializeCallback();
                        if(MQTT_create){
                            MQTT_connect = MQTTConnect(data[1], data[2]);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }


                    if (MQTT_create && MQTT_connect){
                        startActivity(new Intent(LoginActivity.this, MainDashboardActivity.class));
                    }
                    else{
                        if(dbAdapter.getRowsCount() != 0){
                            dbAdapter.clearDatabase();
                        }
                        ServerMessage(LoginActivity.this,  getString(R.string.mqtt_server_title),
                                getString(R.string.mqtt_server_message_on_startup), getString(R.string.general_error_code) + MQTTSettings.MQTT_error, true);
                    }

                }
                else{
                    if(dbAdapter.getRowsCount() != 0){
                        dbAdapter.clearDatabase();
                    }
                    ServerMessage(LoginActivity.this,  getString(R.string.mqtt_server_title),
                            getString(R.string.sever_body_error_assign_device), getString(R.string.general_error_code) + result[0], true);
                }
            }
            else{
                // A missing connection keeps the stored data; every other failure clears it.
                if(result[0].equals(MQTTSettings.NO_INTERNET_CONNECTION_0)){
                    ServerMessage(LoginActivity.this, getString(R.string.server_title_error),
                            getString(R.string.server_no_connection), getString(R.string.general_error_code) + result[0], true);
                }
                else{
                    if(dbAdapter.getRowsCount() != 0){
                        dbAdapter.clearDatabase();
                    }
                    ServerMessage(LoginActivity.this,  getString(R.string.mqtt_server_title),
                            getString(R.string.sever_body_error_assign_device), getString(R.string.general_error_code) + result[0], true);
                }
            }
        }
    }

    /**
     * No device-check request is sent from this activity, so this callback is left empty.
     */
    @Override
    public void onHttpPostResponseCheckDevice(String[] result) {

    }
}
