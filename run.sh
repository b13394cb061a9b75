#!/bin/bash
# Starts the stand-in calendar service (stubs/server) and one MIDlet in MicroEmulator's window.
# Usage: ./run.sh homescreen | widget
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
    homescreen) MIDLET=com.sonyericsson.o2calendar.O2Homescreen ;;
    widget) MIDLET=com.sonyericsson.o2calendar.O2Widget ;;
    *) echo "usage: $0 homescreen|widget" >&2; exit 2 ;;
esac
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/server/CalendarService.java --port 8443 > target/stub-service.log 2>&1 &
SERVICE=$!
trap 'kill $SERVICE' EXIT
until grep -q listening target/stub-service.log; do
    kill -0 $SERVICE 2>/dev/null || { cat target/stub-service.log; exit 1; }
    sleep 0.5
done
java -Duser.home=target/phone-home -Dinstaller.dir=target/installer \
    -Djavax.net.ssl.trustStore=target/stub-service/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$(cat target/classpath.txt):target/classes:stubs" org.microemu.app.Main \
    --rms file -d device/device.xml --appclasspath target/classes --propertiesjad calendar.jad "$MIDLET"
