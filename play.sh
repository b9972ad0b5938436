#!/usr/bin/env bash
# Starts the stand-in user server from stubs/ on 127.0.0.1, then the game pointed at it; the server
# stops when the game closes. The port can be set with KOLONIIGO_PORT (9000 by default).
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:target/test-classes:$(cat target/classpath.txt)"
port=${KOLONIIGO_PORT:-9000}
java -cp "$classpath" userserver.UserServerStandIn "$port" &
server=$!
trap 'kill $server' EXIT
java -Dkoloniigo.userServer="ws://127.0.0.1:$port" -cp "$classpath" com.dranerel.koloniigo.desktop.DesktopLauncher
