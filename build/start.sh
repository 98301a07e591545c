#!/usr/bin/env bash
# Starts the app the way this host runs it: the server replacement from stubs/ on port 8089, then
# LaunchActivity under Robolectric (AppStartTest), which hands on to MainActivity, prints the texts
# of the first screen and writes its screenshot to home-screen.png; the server stops afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile
java -cp target/classes stubserver.StubServer 8089 stubs/server-files &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/8089) 2>/dev/null && break; sleep 0.2; done
mvn -q surefire:test -Dtest=AppStartTest -Dscreenshot="$PWD/home-screen.png"
