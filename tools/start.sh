#!/usr/bin/env bash
# The app's start: runs the launcher activity under Robolectric (AppRunner), following each screen
# it opens; texts are printed and pictures saved under target/screens.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false "$@"
