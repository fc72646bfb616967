/*
 * Shows and controls one remote unit over MQTT. onCreate loads the first stored database row into
 * the static data array, registers this activity as the MQTT callback and subscribes to a topic
 * built from data[3] and data[4]. The temperature, power and on/off buttons each write one value
 * into byte 3 of a shared command array in MQTTSettings and publish it; the refresh button
 * publishes its command unchanged. Each successful publish calls insertLoggedIn(data[1], "true"),
 * and each failed one shows the server dialog. Status messages arrive on the Paho thread and are
 * posted to the main looper, where they update the date, alarm flags, mode, temperatures, power
 * and which controls are clickable. Retry is static and rebuilds the connection from the same data
 * and callback.
 */
package com.welvilin.mqttdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainDashboardActivity extends RootActivity implements MqttCallback, AdapterView.OnItemSelectedListener {

    private Spinner spinner;
    /**
     * Replaced by getFirstRow in onCreate. It is static so that static Retry can read it. Index 1
     * goes to MQTTConnect and insertLoggedIn, index 2 to MQTTConnect, indices 3 and 4 form the
     * topic, and index 5 goes to CreateClient.
     */
    static String []data = new String[7];
    /**
     * Last spinner position above the prompt, so 1 to 5. It stays 0 until one is picked, and
     * setPow is not clickable until then.
     */
    public static int powLevel;
    private SeekBar seekTemp;
    private TextView txtTemp;
    private Button setTemp;
    private Button mCheckLanguageButton;
    private Button setPow;
    private TextView txtDate;
    private TextView txtTempOut;
    private TextView txtPower;
    private TextView txtOnOff;
    private TextView switchStatus;
    private Button setOnOff;
    private Button btnAlarm;
    private Button btnRefresh;
    private TextView alarm1;
    private TextView alarm2;
    private TextView alarm3;
    private TextView alarm4;
    private TextView alarm5;
    private TextView alarm6;
    private TextView alarm7;
    private TextView alarm8;
    private TextView alarm9;
    private TextView alarm10;
    private TextView alarm11;
    private Switch mySwitch;
    private Button btnLogOff;
    /**
     * Sixteen flag characters, '0' or '1'. It is null until the first status message and is
     * replaced by a new array on each one.
     */
    public char [] alarm_main;
    DataBaseAdapter dbAdapter;
    /**
     * Holds the most recently created dashboard so static Retry can pass it to SetCallback. Before
     * any onCreate it is null.
     */
    static MqttCallback MqttCallBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        spinner = findViewById(R.id.spinnerPower);
        seekTemp = findViewById(R.id.seekBarTemperature);
        txtTemp = findViewById(R.id.txtTemp);
        setTemp = findViewById(R.id.btnTempSet);
        setPow = findViewById(R.id.btnSetPower);
        txtDate = findViewById(R.id.txtDate);
        txtTempOut = findViewById(R.id.txtTempOut);
        txtPower = findViewById(R.id.txtPower);
        txtOnOff = findViewById(R.id.txtOnOff);
        setOnOff = findViewById(R.id.btnSetONOFF);
        btnAlarm = findViewById(R.id.btnAlarams);
        btnRefresh = findViewById(R.id.btnRefresh);
        setPow.setBackgroundResource(R.drawable.corners);
        switchStatus = findViewById(R.id.textView31);
        mySwitch = findViewById(R.id.switchONOFF);
        btnLogOff = findViewById(R.id.btnLogOff);
        mCheckLanguageButton = findViewById(R.id.btnChangeLanguage1);

        // Must be set before SetCallback below and before Retry can run.
        MqttCallBack = this;
        mCheckLanguageButton.setBackgroundResource(R.drawable.mybuttonoff);



            dbAdapter = new DataBaseAdapter(this);
            dbAdapter = dbAdapter.open();
            // Must come before the subscribe below, because the topic is built from data[3] and
            // data[4].
            data = dbAdapter.getFirstRow();

       // The ON/OFF text written here is what the setOnOff click handler compares against. The OFF
       // branch leaves the setOnOff background unchanged.
       mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) {
                    switchStatus.setText(getString(R.string.general_text_ON));
                    setOnOff.setBackgroundResource(R.drawable.mybutton);
                } else {

                    switchStatus.setText(getString(R.string.general_text_OFF));
                }
            }
        });

        SetCallback(MqttCallBack);

        // With data[3] "A" and data[4] "7", the topic is "FCU01/A7/" followed by SubscribeTopic.
        if (Subscribe("FCU01/"+ data[3]+data[4]+"/"+ MQTTSettings.SubscribeTopic)){
            dbAdapter.insertLoggedIn(data[1],"true");
        }
        else {
            MQTTServerMessage(MainDashboardActivity.this, getString(R.string.mqtt_server_message_on_dashboard));

        }
        spinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // Position 0 is the prompt. Positions 1 to 5 become powLevel directly in onItemSelected.
        categories.add(getResources().getString(R.string.please_select_string));
        categories.add(getResources().getString(R.string.power_level_string_1));
        categories.add(getResources().getString(R.string.power_level_string_2));
        categories.add(getResources().getString(R.string.power_level_string_3));
        categories.add(getResources().getString(R.string.power_level_string_4));
        categories.add(getResources().getString(R.string.power_level_string_5));


// Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, categories);

// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // The slider stores the temperature minus 50: progress 0 shows 50 °C and progress 20 shows
        // 70 °C. setTemp adds the same offset, and messageArrived subtracts it.
        String tempText = (seekTemp.getProgress() + 50) + " \u00B0C";
        txtTemp.setText(tempText);

        seekTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            String progressTextValue;
            int progressValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressValue = progress + 50;

                progressTextValue = progressValue + " \u00B0C";
                txtTemp.setText(progressTextValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        setTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int temp = (seekTemp.getProgress() + 50);
                // tempCommand is a shared static array changed in place; only byte 3 is
                // overwritten. The cast keeps the low 8 bits, so 70 is sent as byte 70.
                MQTTSettings.tempCommand[3] = (byte) temp;
                if (PublishMessage(MQTTSettings.tempCommand, data[3], data[4])) {
                    dbAdapter.insertLoggedIn(data[1], "true");
                } else {
                    MQTTServerMessage(MainDashboardActivity.this, getString(R.string.mqtt_server_message_on_dashboard));

                }


            }
        });
        btnLogOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogOutServerMessage(MainDashboardActivity.this, getResources().getString(R.string.logout_message_string));
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (PublishMessage(MQTTSettings.refreshCommand, data[3], data[4])) {

                   dbAdapter.insertLoggedIn(data[1], "true");
               }

                else {
                   MQTTServerMessage(MainDashboardActivity.this, getString(R.string.mqtt_server_message_on_dashboard));

                   }
            }
        });
        // Each click inflates a new dialog layout and rebinds the alarm fields. The lamps show
        // alarm_main as it was at the moment of the click and do not change while the dialog is
        // open.
        btnAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainDashboardActivity.this);
                FrameLayout container = new FrameLayout(MainDashboardActivity.this);
                builder.setView(container);
                final AlertDialog alertDialog = builder.create();

                // Because inflate is given a non-null root, it attaches the layout to container
                // and returns container, so dialog.findViewById searches the inflated views.
                View dialog = alertDialog.getLayoutInflater().inflate(R.layout.dialog, container);

                alertDialog.show();

                alarm1 = dialog.findViewById(R.id.txtAlarm1);
                alarm2 = dialog.findViewById(R.id.txtAlarm2);
                alarm3 = dialog.findViewById(R.id.txtAlarm3);
                alarm4 = dialog.findViewById(R.id.txtAlarm4);
                alarm5 = dialog.findViewById(R.id.txtAlarm5);
                alarm6 = dialog.findViewById(R.id.txtAlarm6);
                alarm7 = dialog.findViewById(R.id.txtAlarm7);
                alarm8 = dialog.findViewById(R.id.txtAlarm8);
                alarm9 = dialog.findViewById(R.id.txtAlarm9);
                alarm10 = dialog.findViewById(R.id.txtAlarm10);
                alarm11 = dialog.findViewById(R.id.txtAlarm11);
                final TextView[] lamps = {alarm1, alarm2, alarm3, alarm4, alarm5, alarm6, alarm7, alarm8, alarm9, alarm10, alarm11};


                        // Reads alarm_main[0] to alarm_main[10], one per lamp, in the same order
                        // as the alarm fields.
                        for (int i = 0; i< lamps.length; i++) {
                            if (alarm_main != null) {
                                // A '0' lights the lamp. Only the first 11 of the 16 flags are
                                // shown. Before any status message, alarm_main is null and the lamps
                                // keep their layout look.
                                if (alarm_main[i] == '0') {
                                    lamps[i].setBackgroundResource(R.drawable.diodeon);
                                } else {
                                    lamps[i].setBackgroundResource(R.drawable.diodeoff);
                                }

                            }

                        }

                        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });



            }
        });
        setOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends 1 when switchStatus shows the ON string and 0 for anything else, including
                // whatever text the layout gave it before any switch change.
                int s = (switchStatus.getText().toString().equals(getString(R.string.general_text_ON))) ? 1 : 0;
                MQTTSettings.switchONOFFCommand[3] = (byte) s;
                if (PublishMessage(MQTTSettings.switchONOFFCommand, data[3], data[4])) {
                    dbAdapter.insertLoggedIn(data[1], "true");
                } else {
                    MQTTServerMessage(MainDashboardActivity.this,getString(R.string.mqtt_server_message_on_dashboard));
                }


            }
        });

        setPow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the last chosen spinner position, 1 to 5, in byte 3 of powCommand.
                MQTTSettings.powCommand[3] = (byte) powLevel;
                if (PublishMessage(MQTTSettings.powCommand, data[3], data[4])) {
                    dbAdapter.insertLoggedIn(data[1],"true");
                }

                else{
                   MQTTServerMessage(MainDashboardActivity.this, getString(R.string.mqtt_server_message_on_dashboard));

                }

            }
        });
        // Built once here and reused on every language click.
        final Intent refresh = new Intent(this, MainDashboardActivity.class);
        mCheckLanguageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((App) getApplicationContext()).setLocale(1);
                // Starts a new dashboard so its views and strings are read again after setLocale;
                // this instance is not finished here.
                startActivity(refresh);
            }

        });

    }

    @Override
    public void onBackPressed(){


        // super.onBackPressed is not called. Instead the database is closed, the MQTT client
        // disconnected and finishAll run.
        dbAdapter.close();
        Disconnect();
        RootActivity.finishAll();


    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }
    @Override
    protected void onPause() {
        // Paired with the open in onResume, so the adapter is closed for as long as the screen is
        // paused.
        dbAdapter.close();
        super.onPause();
    }
    @Override
    protected void onResume() {
        dbAdapter.open();
        super.onResume();
    }






    @Override
    public void connectionLost(Throwable throwable) {
        // Paho calls this off the main thread, so the dialog is posted to the main looper, as in
        // messageArrived.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MQTTServerMessage(MainDashboardActivity.this, getResources().getString(R.string.mqtt_server_message_on_dashboard));
            }
        });
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        // The payload is read on the Paho thread, while every view change happens inside the
        // posted runnable on the main thread.
        final byte[] payload = mqttMessage.getPayload();
        Handler refresh = new Handler(Looper.getMainLooper());
        // Eight '0' characters that pad the first flag byte to a fixed width, so the second byte's
        // flags always start at index 8. A new array is made for each message.
        final char [] alarm_1help = {'0','0','0','0','0','0','0','0'};

        refresh.post(new Runnable() {
            @Override
            public void run() {


                // The date is refreshed for every arriving message, including those that fail the
                // status check below.
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Date date = new Date();
                String dateText = dateFormat.format(date);
                txtDate.setText(dateText);
                // Indices up to 8 are read, so at least 9 bytes are needed, and byte 1 must be 0.
                // Any other message only updates the date.
                if (payload.length > 8 && payload[1] == 0) {
                    // A fresh all-'0' array on every status message, so flags from an earlier
                    // message never carry over.
                    alarm_main = new char []{'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

                    // The mask turns the signed byte into 0 to 255. Reversing puts bit 0 first:
                    // payload[3] = 5 gives "101", still "101" reversed, so alarm_1help becomes
                    // "10100000".
                    StringBuilder buffer1 = new StringBuilder(Integer.toBinaryString(payload[3] & 0xff));
                    buffer1.reverse();
                    char[] alarm1 = buffer1.toString().toCharArray();
                    System.arraycopy(alarm1, 0, alarm_1help, 0, alarm1.length);


                    // This byte is not padded. payload[4] = 2 gives "10", reversed to "01", so its
                    // length is 1 to 8.
                    StringBuilder buffer2 = new StringBuilder(Integer.toBinaryString(payload[4] & 0xff));
                    buffer2.reverse();
                    char[] alarm_2help = buffer2.toString().toCharArray();


                    // Continuing the example, this gives "1010000001", 10 characters. The copy
                    // below leaves indices 10 to 15 of alarm_main as '0'. The most it can produce
                    // is 16 characters, which fits.
                    char[] alarm = (String.valueOf(alarm_1help) + String.valueOf(alarm_2help)).toCharArray();


                    System.arraycopy(alarm, 0, alarm_main, 0, alarm.length);

                    // Any '1' among the 16 flags switches the alarm button to the error text and
                    // background.
                    if (String.valueOf(alarm_main).contains("1")) {
                        btnAlarm.setText(getString(R.string.mqtt_alarms_error));
                        btnAlarm.setBackgroundResource(R.drawable.mybuttonalarmoff);
                    } else {
                        btnAlarm.setText(getString(R.string.mqtt_alarms_ok));
                        btnAlarm.setBackgroundResource(R.drawable.mybutton);
                    }

                    byte stoveMode = payload[5];
                    int stoveSetPoint = payload[6];
                    byte temperature = payload[7];
                    byte power = payload[8];

                    // Mode 1 means on. Modes 6, 99 and 98 lock both on/off controls, and 99 and 98
                    // also open an error dialog with that code. Any other value is treated as off.
                    if (stoveMode == 1) {
                        setOnOff.setBackgroundResource(R.drawable.mybutton);
                        setOnOff.setClickable(true);

                        txtOnOff.setText(getString(R.string.mqtt_button_ON));
                        mySwitch.setClickable(true);
                        // setChecked fires the switch listener when the state changes, which sets
                        // switchStatus to ON so a later setOnOff click sends 1.
                        mySwitch.setChecked(true);

                    } else if (stoveMode == 6) {
                        txtOnOff.setText(getString(R.string.mqtt_button_CLEANING));
                        setOnOff.setBackgroundResource(R.drawable.corners);
                        setOnOff.setClickable(false);
                        mySwitch.setClickable(false);

                    } else if (stoveMode == 99) {
                        txtOnOff.setText(getString(R.string.mqtt_button_OFFLINE));
                        setOnOff.setBackgroundResource(R.drawable.corners);
                        setOnOff.setClickable(false);
                        mySwitch.setClickable(false);
                        // The final argument is true here, as it is for mode 98 below.
                        ServerMessage(MainDashboardActivity.this, getString(R.string.server_connection_lost),
                                getString(R.string.sever_body_connection_lost), getString(R.string.general_error_code) + "99", true);

                    } else if (stoveMode == 98) {
                        txtOnOff.setText(getString(R.string.mqtt_status_STOVEOFFLINE));
                        setOnOff.setBackgroundResource(R.drawable.corners);
                        setOnOff.setClickable(false);
                        mySwitch.setClickable(false);
                        ServerMessage(MainDashboardActivity.this, getString(R.string.server_connection_lost),
                                getString(R.string.sever_body_stove_offline), getString(R.string.general_error_code) + "98", true);

                    } else {
                        setOnOff.setBackgroundResource(R.drawable.mybuttonoff);
                        setOnOff.setClickable(true);
                        txtOnOff.setText(getString(R.string.mqtt_button_OFF));
                        mySwitch.setClickable(true);
                        mySwitch.setChecked(false);

                    }

                    String temp = temperature + " \u00B0C";
                    String powStr = power + ". Level";
                    txtTempOut.setText(temp);
                    txtPower.setText(powStr);
                    try {
                        // Reverses the slider offset: a set point of 70 gives progress 20. If
                        // either call throws, both fall back to 0, which is 50 °C and the prompt
                        // entry.
                        seekTemp.setProgress(stoveSetPoint - 50);
                        spinner.setSelection(power);
                    } catch (Exception e) {
                        seekTemp.setProgress(0);
                        spinner.setSelection(0);
                    }
                }
            }
        });


    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the prompt disables setPow but leaves powLevel at its last value.
        if(position == 0){
          setPow.setClickable(false);
            setPow.setBackgroundResource(R.drawable.corners);
        }
        else{
            powLevel = position;
            setPow.setBackgroundResource(R.drawable.mybutton);
            setPow.setClickable(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    /**
     * Uses only static state, so it can be called without an instance, but it relies on data and
     * MqttCallBack having been set by an earlier onCreate.
     */
    public static boolean Retry(){
        try{


            boolean clientCreated = CreateClient(data[5]);
            SetCallback(MqttCallBack);

            boolean connected = MQTTConnect(data[1], data[2]);
            // the subscription is attempted even when creating or connecting failed
            boolean subscribed = Subscribe("FCU01/"+ data[3]+data[4]+"/"+ MQTTSettings.SubscribeTopic);
            // Returns true only when creating the client, connecting and subscribing all
            // succeeded. An exception from any of them is printed and gives false.
            return clientCreated && connected && subscribed;

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void FullScreen() {
    }
}
