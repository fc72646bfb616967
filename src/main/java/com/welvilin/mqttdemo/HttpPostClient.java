/*
 * Runs one URL-encoded form POST off the UI thread and returns a two-element array: the status
 * code as a string, then the response body or an exception message. The first execute parameter
 * selects the mode, which decides the form fields and which TaskCompleted callback onPostExecute
 * calls. A progress dialog is shown in onPreExecute and dismissed in onPostExecute. A loginUser
 * request saves the client's cookies in RootActivity.cookie, and a later assignDevice request
 * sends the first of them back.
 */
package com.welvilin.mqttdemo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpPostClient extends AsyncTask<String, Void, String[]> {
    public Context mContext;
    private TaskCompleted mCallback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in order, so the
     * value written in the background is visible when the callback is chosen.
     */
    private String mode;
    DefaultHttpClient httpClient;
    HttpResponse httpResponse;
    /**
     * Holds the progress dialog from onPreExecute until onPostExecute clears it.
     */
    final ProgressDialog[] dialog = new ProgressDialog[1];

    public HttpPostClient(Context context){
        this.mContext = context;
        // The context must implement TaskCompleted; otherwise this cast throws ClassCastException
        // when the task is constructed.
        mCallback=(TaskCompleted)context;
    }

    @Override
    protected void onPreExecute() {
        dialog[0] = ProgressDialog.show(mContext, null, "Connecting to the server...", true);
        // A cancelable dialog can be dismissed by the user, but the request keeps running and the
        // callback still fires.
        dialog[0].setCancelable(true);
    }

    @Override
    protected String[] doInBackground(String... _params) {

        List<NameValuePair> httpPost = new ArrayList<>();
        String urlMode = "";

        // Parameter layout by mode: registerUser needs seven (mode, username, password, first
        // name, last name, email, URL); the other modes need four, with the URL last. An unknown
        // mode sets mode to "", which matches no case in onPostExecute, so no callback runs.
        switch (_params[0]) {
            case "registerUser" :
                mode = "registerUser";
                String username = _params[1];
                String password = _params[2];
                String firstName = _params[3];
                String lastName = _params[4];
                String email = _params[5];
                urlMode = _params[6];
                httpPost.add(new BasicNameValuePair("username", username));
                httpPost.add(new BasicNameValuePair("firstName", firstName));
                httpPost.add(new BasicNameValuePair("lastName", lastName));
                httpPost.add(new BasicNameValuePair("email", email));
                httpPost.add(new BasicNameValuePair("password", password));
                break;
            case "loginUser" :
                mode = "loginUser";
                username = _params[1];
                password = _params[2];
                urlMode = _params[3];
                httpPost.add(new BasicNameValuePair("username", username));
                httpPost.add(new BasicNameValuePair("password", password));
                break;
            case "checkDevice" :
                mode = "checkDevice";
                String serialNumber = _params[1];
                String pinNumber = _params[2];
                urlMode = _params[3];
                httpPost.add(new BasicNameValuePair("serialNumber", serialNumber));
                httpPost.add(new BasicNameValuePair("pin", pinNumber));
                break;
            case "assignDevice" :
                mode = "assignDevice";
                serialNumber = _params[1];
                pinNumber = _params[2];
                urlMode = _params[3];
                httpPost.add(new BasicNameValuePair("serialNumber", serialNumber));
                httpPost.add(new BasicNameValuePair("pin", pinNumber));
                break;
            default: mode = "";
        }

        BufferedReader reader = null;
        int responseCode = 0;

        // Send data
        try {
            HttpPost httppost = new HttpPost(urlMode);

            BasicHttpParams httpParameters = new BasicHttpParams();
            // Both connecting and each socket read give up after 15000 ms, and the resulting
            // exception becomes the error result.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);

            httpClient = new DefaultHttpClient(httpParameters);

            httppost.setEntity(new UrlEncodedFormEntity(httpPost, "UTF-8"));
            if (mode.equals("assignDevice")) {
                if (RootActivity.cookie != null) {
                    // Only the first cookie from the saved login is attached to the assignDevice
                    // request.
                    httpClient.getCookieStore().addCookie(RootActivity.cookie.get(0));
                }
            }
            httpResponse = httpClient.execute(httppost);
            if (mode.equals("loginUser")) {
                // All cookies from the login response are stored in a static field, so they
                // outlive this task and are reused by later assignDevice tasks.
                RootActivity.cookie = httpClient.getCookieStore().getCookies();
            }
            responseCode = httpResponse.getStatusLine().getStatusCode();
            // Get the server response

            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuilder sb = new StringBuilder("");
            String line;
            String LS = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line).append(LS);
            }
            reader.close();

            String responseMsg = sb.toString();
            return new String[]{String.valueOf(responseCode), responseMsg};
        } catch (Exception ex) {
            // responseCode stays 0 if the failure happened before the status line was read.
            // Otherwise the real status is reported alongside the exception message, which may be
            // null.
            return new String[]{String.valueOf(responseCode), ex.getMessage()};
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpClient != null) {
                // Shutting down the connection manager releases this client's connections, since
                // each task builds its own DefaultHttpClient.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] value) {
        try {
            // Hide the progress dialog.
            if (dialog[0] != null && dialog[0].isShowing()) {
                dialog[0].dismiss();
            }
            } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialog[0] = null;
        }
        // The callback is chosen by the mode recorded in doInBackground, and it runs on the UI
        // thread.
        switch (mode) {
            case "registerUser" :
                mCallback.onHttpPostResponseRegisterUser(value);
                break;
            case "loginUser" :
                mCallback.onHttpPostResponseLogIn(value);
                break;
            case "checkDevice" :
                mCallback.onHttpPostResponseCheckDevice(value);
                break;
            case "assignDevice" :
                mCallback.onHttpPostResponseDeviceAssign(value);
                break;
        }
    }
}
