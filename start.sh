#!/usr/bin/env bash
# Starts the app under Robolectric, its host, as on a phone (src/test/java/com/evmerex/tabaccomapp/StartApp.java),
# with the stand-in server of stubs/server running on this machine and the setting that points the app at it.
# Writes a PNG of each screen shown (target/start-*.png) and prints where it is.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8787}
java stubs/server/TabaccoServer.java "$port" stubs/server/data > target-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f target-server.log' EXIT
for i in $(seq 1 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtabacco.server=http://127.0.0.1:$port
