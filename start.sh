#!/usr/bin/env bash
# Starts the app as a user would: builds it if needed, starts the stand-in server (stubs/host/stubs/server) and runs
# the app under Robolectric (stubs/host/apphost/AppHost), which prints each screen and saves it as a PNG under
# target/apphost/. Each argument is one step at the screen or the device (README lists them): tap:TEXT, tap:#id,
# type:#id=TEXT, back, wait:MS, show, open:URL, push:TITLE|BODY, swipe:left, allow, location:LAT,LNG, relaunch, ...
# Example: bash start.sh "tap:Accept" "type:#email=alice@example.com" show
set -euo pipefail
cd "$(dirname "$0")"
steps=$(IFS=';'; echo "$*")
exec mvn -B -q -ntp -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapphost.steps="$steps" \
  -Dapphost.out="$PWD/target/apphost" test
