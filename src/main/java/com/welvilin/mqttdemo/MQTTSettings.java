/*
 * Holds shared static settings: the MQTT broker address and topic names, fixed command byte
 * arrays, status codes kept as strings for comparison with HTTP results, the web endpoints, JSON
 * tag names, and the request-kind names passed first to HttpPostClient.
 */
package com.welvilin.mqttdemo;

public class MQTTSettings {

    public static String Server = "ssl://mqtt-host.example:8883";             //Server address
    public static String SubscribeTopic = "Machine2User";    //subscribe to machine data topic
    public static String PublishTopic = "User2Machine";      //publish to machine data topic

    public static String ServiceTopic = "ServiceTopic";      //publish-subscribe to the same topic

    /**
     * Numbers appended to error messages; LoginActivity shows MQTT_error when creating or
     * connecting the MQTT client fails.
     */
    public static int MQTT_error = 1;
    public static int Server_json_error = 2;

    public static byte[] tempCommand = new byte[] {0x04, 0x01, 0x02, 0x00};
    public static byte[] powCommand = new byte[] {0x04, 0x01, 0x03, 0x00};
    public static byte[] switchONOFFCommand = new byte[] {0x04, 0x01, 0x01, 0x00};
    public static byte[] refreshCommand = new byte[] {0x03, 0x01, 0x00};

    /**
     * Kept as strings because the callbacks compare them with result[0] using equals; "0" is the
     * value that triggers the no-connection message.
     */
    public static String NO_INTERNET_CONNECTION_0 = "0";
    public static String HTTP_OK_200 = "200";
    public static String HTTP_NOT_IMPLEMENTED_501 = "501";

    public static String userLoginURL = "https://mqtt-host.example/login";
    public static String userRegisterURL = "https://mqtt-host.example/register";
    public static String deviceCheckURL = "https://mqtt-host.example/device/check";
    public static String assignDeviceURL = "https://mqtt-host.example/device/assign";
    public static String json_SerialNumberTag = "serialNumber";
    public static String json_SecureCodeTag = "pin";

    /**
     * Passed as the first execute argument to HttpPostClient, ahead of the request values and the
     * URL.
     */
    public static final String registerUser = "registerUser";
    public static final String loginUser = "loginUser";
    public static final String assignDevice = "assignDevice";
    public static final String checkDevice = "checkDevice";


}
