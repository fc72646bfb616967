#!/bin/bash
# Starts, on this machine's loopback, the parts that the app talks to: Debian's mosquitto (the MQTT
# broker, port 1883), and the two stand-ins of this folder, the account server (port 8180) and the
# stove. Run again, it restarts the stand-ins with fresh state. STOVE_ALARMS sets the stove's alarm bits.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
pgrep -x mosquitto > /dev/null || mosquitto -d
for pid in target/stubs/*.pid; do
    if [ -f "$pid" ]; then kill "$(cat "$pid")" 2> /dev/null || true; fi
done
if [ ! -f target/stubs/org.eclipse.paho.client.mqttv3.jar ]; then
    mvn -B -q dependency:copy -Dartifact=org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5 \
        -DoutputDirectory=target/stubs -Dmdep.stripVersion=true
fi
nohup java stubs/AccountServer.java 8180 stubs/devices.csv > target/stubs/account.log 2>&1 &
echo $! > target/stubs/account.pid
nohup java -cp target/stubs/org.eclipse.paho.client.mqttv3.jar stubs/Stove.java tcp://127.0.0.1:1883 \
    "${STOVE_ALARMS:-0}" > target/stubs/stove.log 2>&1 &
echo $! > target/stubs/stove.pid
for i in $(seq 60); do
    if grep -q "Account server" target/stubs/account.log && grep -q "Stove" target/stubs/stove.log; then exit 0; fi
    sleep 0.5
done
cat target/stubs/*.log
exit 1
