#!/usr/bin/env bash
# Starts the stub server (stand-in for the radio stations, feeds, YouTube Data API and web sites) in the
# background, waits until it answers on 127.0.0.1 and prints its pid. Port: $STUB_PORT or 18917 (server.py).
# Log: $STUB_LOG or /tmp/stub-server.log. Stop it with: kill <pid>
set -eu
dir=$(cd "$(dirname "$0")" && pwd)
log=${STUB_LOG:-/tmp/stub-server.log}
port=${1:-${STUB_PORT:-18917}}
if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "stub server already answers on port $port" >&2
    exit 0
fi
python3 "$dir/server.py" "$@" >"$log" 2>&1 &
pid=$!
for _ in $(seq 1 100); do
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "stub server failed to start; see $log:" >&2
        cat "$log" >&2
        exit 1
    fi
    if grep -q '^stub server:.* on port' "$log" && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "$pid"
        exit 0
    fi
    sleep 0.1
done
echo "stub server did not answer on 127.0.0.1:$port; see $log" >&2
kill "$pid"
exit 1
