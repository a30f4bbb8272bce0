#!/usr/bin/env bash
# Starts the app under Robolectric, its host, as on a phone (src/test/java/com/evmerex/tabaccomapp/StartApp.java).
# Maven starts the stand-in server of stubs/server beside it and gives the setting that points the app at it
# (pom.xml). Writes a PNG of each screen shown (target/start-*.png) and prints where it is.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
