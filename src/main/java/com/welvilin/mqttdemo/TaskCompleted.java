/*
 * Receives HTTP POST results, as string arrays, for registration, login, device check and device
 * assignment.
 */
package com.welvilin.mqttdemo;

public interface TaskCompleted {

    void onHttpPostResponseRegisterUser(String[] output);
    void onHttpPostResponseLogIn(String[] output);
    void onHttpPostResponseCheckDevice(String[] output);
    void onHttpPostResponseDeviceAssign(String[] output);

}
