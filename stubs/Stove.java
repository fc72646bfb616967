/*
 * Stand-in for the stove's controller (a device, so not rebuilt): it listens on FCU01/+/User2Machine,
 * applies the commands of MQTTSettings (byte 2: 0 refresh, 1 on/off, 2 set point, 3 power level; byte 3:
 * the value) and answers each one on the same device's FCU01/<id>/Machine2User with a status message
 * in the layout that MainDashboardActivity.messageArrived reads: byte 1 zero, bytes 3 and 4 alarm bits,
 * 5 mode (1 on, 0 off), 6 set point, 7 temperature, 8 power level.
 *
 * Run: java -cp PAHO_JAR stubs/Stove.java tcp://127.0.0.1:1883 [ALARM_BITS]
 */
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Stove {
    static int mode = 0;
    static int setPoint = 70;
    static int temperature = 20;
    static int power = 1;
    static int alarms;

    public static void main(String[] args) throws MqttException {
        alarms = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        MqttClient client = new MqttClient(args[0], "stove-stand-in", new MemoryPersistence());
        client.connect();
        client.subscribe("FCU01/+/User2Machine", 1, (topic, message) -> {
            byte[] command = message.getPayload();
            if (command.length < 3 || command[1] != 1) {
                return;
            }
            switch (command.length > 3 ? command[2] : 0) {
                case 1: mode = command[3] == 1 ? 1 : 0; break;
                case 2: setPoint = command[3] & 0xff; break;
                case 3: power = command[3]; break;
            }
            // The water warms a step toward the set point while the stove burns, and cools when off.
            temperature += mode == 1 ? Integer.signum(setPoint - temperature) : Integer.signum(20 - temperature);
            byte[] status = {9, 0, 0, (byte) alarms, (byte) (alarms >> 8), (byte) mode, (byte) setPoint,
                    (byte) temperature, (byte) power};
            new Thread(() -> {
                try {
                    client.publish(topic.replace("User2Machine", "Machine2User"), status, 1, false);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }).start();
        });
        System.out.println("Stove stand-in on " + args[0]);
    }
}
