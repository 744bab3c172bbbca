#!/bin/sh
# Restarts the server that runs this script (its parent process, for /_s_/dyn/restartserver or a
# node's jar sync): stops it, then starts it again as the README does, from the install folder
# with this userdata. The new server's output goes to userdata/logs/restart.log.
USERDATA=$(cd "$(dirname "$0")/.." && pwd)
SERVER=$PPID
kill "$SERVER"
while kill -0 "$SERVER" 2>/dev/null; do sleep 1; done
cd "$USERDATA/.." || exit 1
mkdir -p "$USERDATA/logs"
exec java -cp "target/classes:$(cat target/cp.txt)" net.sf.torlevia.Proxy . "$USERDATA" >>"$USERDATA/logs/restart.log" 2>&1 </dev/null
