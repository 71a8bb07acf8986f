-- Stands in for the IM service's XMPP server: a loopback-only Prosody (state dir and port from the environment).
local state = ENV_PROSODY_STATE or "/tmp/prosody-state"
run_as_root = true -- mod_posix refuses to start as root without it
data_path = state .. "/data"
plugin_paths = { ENV_PROSODY_STUBS or "." }
log = { { levels = { min = "info" }, to = "file", filename = state .. "/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT) or 5222 }
modules_enabled = { "roster", "presence", "message", "iq", "legacyauth", "mail_notify" }
modules_disabled = { "s2s", "s2s_auth_certs" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
mail_notify_dir = state .. "/mail"
certificates = state .. "/certs" -- empty: no TLS
settings_log_file = state .. "/settings.log"

VirtualHost "localhost"
Component "imservice.example" "settings_log"
