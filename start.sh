#!/usr/bin/env bash
# The start: builds, starts the report stand-in and the push stand-in from stubs/, then the app under
# com.fennetec.test.DeviceRun for $1 seconds (300 by default). Pushes are typed on this console.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests test-compile || exit 1
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/ReportServer.java &
java stubs/PushServer.java <&0 &
sleep 3
mvn -q surefire:test -Dtest=DeviceRun -Drun.seconds="${1:-300}"
