#!/usr/bin/env bash
# Stands in for the IM service's XMPP server: prepares STATE_DIR (accounts alice/bob, rosters, mail folders) and runs Prosody in the foreground.
# Usage: start.sh STATE_DIR [PORT]
set -e
STATE=$(mkdir -p "$1" && cd "$1" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd)
export PROSODY_STATE="$STATE" PROSODY_PORT="${2:-5222}" PROSODY_STUBS="$HERE"
D="$STATE/data/localhost"
mkdir -p "$STATE/certs" "$D/accounts" "$D/roster" "$STATE/mail/alice" "$STATE/mail/bob"
user() { # user NAME PASSWORD CONTACT CONTACT_NAME: the account, with CONTACT in its roster (subscription both)
    printf 'return {\n\t["password"] = "%s";\n};\n' "$2" > "$D/accounts/$1.dat"
    printf 'return {\n\t[false] = {\n\t\t["version"] = 1;\n\t\t["pending"] = {};\n\t};\n\t["%s@localhost"] = {\n\t\t["name"] = "%s";\n\t\t["subscription"] = "both";\n\t\t["groups"] = {};\n\t};\n};\n' "$3" "$4" > "$D/roster/$1.dat"
}
user alice alicepass bob Bob
user bob bobpass alice Alice
exec prosody -F --config "$HERE/prosody.cfg.lua"
