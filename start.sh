#!/usr/bin/env bash
# Builds the app, starts the stub servers and launches MainActivity under Robolectric; prints the
# texts on the screen and writes target/screen.png. Optional: TAP="City News,Sort by" ./start.sh
set -e
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtap="${TAP:-}" || { cat target/surefire-reports/com.appyet.AppStart.txt 2>/dev/null; exit 1; }
cat target/surefire-reports/com.appyet.AppStart-output.txt
