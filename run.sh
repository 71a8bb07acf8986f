#!/usr/bin/env bash
# Starts the servers from stubs/ and the MIDlet in MicroEmulator's window (under Xvfb when there
# is no display); the servers stop when the emulator is closed.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
STATE=${STATE:-$PWD/target/state}
bash stubs/servers.sh "$STATE"
trap 'bash stubs/servers.sh "$STATE" stop' EXIT
RUN="java -cp $(cat target/classpath.txt):target/classes org.microemu.app.Main --propertiesjad target/AlnoMexMobile.jad alnomex.AlnoMexMobile"
if [ -n "$DISPLAY" ]; then
    $RUN
else
    xvfb-run -a -s "-screen 0 800x600x24" $RUN
fi
