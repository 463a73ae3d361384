#!/usr/bin/env bash
# The app's start: builds, starts the stand-in server (stubs/standin) as a process, then runs the
# launcher activity under Robolectric (AppRunner), following each screen it opens; texts are
# printed and pictures saved under target/screens. The device gets the MAC of an active account
# of the stand-in's data unless DEVICE_MAC says otherwise. The native stand-in
# (target/libnative_retro_bridge.so) is on java.library.path through the pom's surefire argLine.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${PORT:-8099}"
mvn -q compile
java -cp target/classes standin.StandInServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dpanel.url="http://127.0.0.1:$PORT/panel" -Dserver.url="http://127.0.0.1:$PORT" -Dtmdb.url="http://127.0.0.1:$PORT/tmdb" \
    -Dbr.playlist.url="http://127.0.0.1:$PORT/iptv/countries/br.m3u" -Dpor.playlist.url="http://127.0.0.1:$PORT/iptv/languages/por.m3u" \
    -Ddevice.mac="${DEVICE_MAC:-AA:BB:CC:DD:EE:01}" "$@"
