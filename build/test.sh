#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric (installs aapt and android-framework-res when missing).
# Extra arguments go to Maven, e.g. build/test.sh -Dtest=AppStartTest
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exec mvn -B test "$@"
