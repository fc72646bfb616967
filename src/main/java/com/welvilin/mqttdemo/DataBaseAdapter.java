/*
 * Wraps one SQLite table, MqttClient, that stores a user's name, password, device serial number,
 * pin, server URL and a text logged-in flag. open must be called before any other method, because
 * db stays null until then, and close releases it. Callers treat the first row as the current
 * user: CheckServerActivity checks getRowsCount, reads getFirstRow and calls clearDatabase to
 * forget the user.
 */
package com.welvilin.mqttdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseAdapter {

    /**
     * Null until open is called; every query method uses it directly.
     */
    public SQLiteDatabase db;
    private final Context context;
    private DataBaseHelper dbHelper;

    public DataBaseAdapter(Context _context) {
        context = _context;
        dbHelper = new DataBaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_USERNAME = "USERNAME";
    public static final String COLUMN_PASSWORD = "PASSWORD";
    public static final String COLUMN_SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String COLUMN_PIN = "PIN";
    public static final String COLUMN_URL = "URL";
    public static final String COLUMN_LOGGED_IN = "LOGGED_IN";
    public static final String TABLE_MQTT = "MqttClient";
    public static final String DATABASE_NAME = "MQTT.db";
    public static final int DATABASE_VERSION = 1;

    /** Database Creation SQL statement **/
    static final String DATABASE_CREATE = "create table "+TABLE_MQTT+
            "( " + COLUMN_ID + " integer primary key autoincrement"
            + "," + COLUMN_USERNAME + "  text"
            + "," + COLUMN_PASSWORD + "  text"
            + "," + COLUMN_SERIAL_NUMBER + "  text"
            + "," + COLUMN_PIN + "  text"
            + "," + COLUMN_URL + "  text"
            + "," + COLUMN_LOGGED_IN + "  text"
            + "); ";


    //---opens the database---
    public DataBaseAdapter open() throws SQLException {
        // getWritableDatabase creates the MQTT.db file on first use, which runs
        // DataBaseHelper.onCreate to build the table.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close() {
        db.close();
    }

    //---insert user data into the database---
    public void insertUserData(String username, String password, String serialNumber, String pin, String url) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_USERNAME, username);
        initialValues.put(COLUMN_PASSWORD, password);
        initialValues.put(COLUMN_SERIAL_NUMBER, serialNumber);
        initialValues.put(COLUMN_PIN, pin);
        initialValues.put(COLUMN_URL, url);
        // Every new row starts as not logged in; insertLoggedIn changes the flag later.
        initialValues.put(COLUMN_LOGGED_IN, "false");
        db.insert(TABLE_MQTT, null, initialValues);
    }

    public void clearDatabase() {
        // A null where clause deletes every row in the table.
        db.delete(TABLE_MQTT, null, null);
    }

    public void insertLoggedIn(String username, String loggedIn) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_LOGGED_IN, loggedIn);
        // Updates the flag on every row whose USERNAME equals the argument, passed as a bound
        // parameter; if no row matches, nothing changes.
        db.update(TABLE_MQTT, initialValues, COLUMN_USERNAME + "= ?", new String[]{username});
    }

    public long getRowsCount() {
        return DatabaseUtils.queryNumEntries(db, TABLE_MQTT);
    }

    /**
     * Returns null when the table has no rows, so callers check getRowsCount first. Otherwise it
     * returns an array sized by the column count, seven for this schema, holding only the first
     * row's values.
     */
    public String[] getFirstRow() {
        String[] returnData = null;

        Cursor result = db.query(TABLE_MQTT,
                new String[]{"*"},null,null,null,null,null,null);
        if (result != null && result.moveToFirst()) {
            returnData = new String[result.getColumnCount()];
            returnData[0] = result.getString(0);
            returnData[1] = result.getString(1);
            returnData[2] = result.getString(2);
            returnData[3] = result.getString(3);
            returnData[4] = result.getString(4);
            returnData[5] = result.getString(5);
            returnData[6] = result.getString(6);
            result.close();
        }
        return returnData;
    }
}
