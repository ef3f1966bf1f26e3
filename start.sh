#!/bin/bash
# The start: the server stand-in on this machine, then the app's launcher activity in Robolectric
# (the host) pointed at it; prints the screen on top and saves target/screen.png.
set -e
cd "$(dirname "$0")"
[ -f target/aars/appcompat-v7/classes.jar ] || mvn -B -q -f aars.xml package
mvn -B -q test-compile
java -cp target/test-classes stubserver.StubServer 5223 8088 &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q surefire:test -Dtest='FirstStartTest#launcherShowsWelcomeFirst' -Dserver.port=5223 -Dserver.filePort=8088
