#!/usr/bin/env bash
# Stands in for the IM service's servers: starts Prosody (5222) and the maker's HTTP services (8321) in the background, or stops them.
# Usage: servers.sh STATE_DIR [stop]   (needs target/classes built by Maven; LASTVERSION env, default 3.2.2)
set -e
STATE=$(mkdir -p "$1" && cd "$1" && pwd)
cd "$(dirname "$0")/.."
stop() {
    [ -f "$STATE/pids" ] || return 0
    for pid in $(cat "$STATE/pids"); do kill "$pid" 2>/dev/null || true; done
    for pid in $(cat "$STATE/pids"); do
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    done
    rm -f "$STATE/pids"
}
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if [ "$2" = stop ]; then stop; exit 0; fi
stop
for port in 5222 8321; do
    if listening $port; then echo "servers.sh: port $port is already in use" >&2; exit 1; fi
done
bash stubs/prosody/start.sh "$STATE" 5222 > "$STATE/prosody.out" 2>&1 &
echo $! > "$STATE/pids"
java -cp target/classes standin.StandInServer 8321 5222 "${LASTVERSION:-3.2.2}" "$STATE/feedback.log" \
    > "$STATE/standin.out" 2>&1 &
echo $! >> "$STATE/pids"
for _ in $(seq 100); do
    if listening 5222 && listening 8321; then exit 0; fi
    sleep 0.1
done
echo "servers.sh: servers did not start; see $STATE/prosody.log, $STATE/prosody.out, $STATE/standin.out" >&2
stop
exit 1
