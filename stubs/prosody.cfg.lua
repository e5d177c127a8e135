-- The chat server for the app, run by Debian's prosody in the foreground:
--   prosody --config "$PWD/stubs/prosody.cfg.lua" -F   (from the project's root)
-- Host chat.example on 127.0.0.1:5222 with in-band registration (with an email), no TLS, PLAIN
-- authentication on the plain connection, and the chat rooms on conference.chat.example, which show
-- each occupant's real address to all, as the app reads the sender's address. Data goes to a
-- temporary folder.
run_as_root = true
data_path = "/tmp/truckstop-prosody"
pidfile = "/tmp/truckstop-prosody/prosody.pid"
log = { warn = "*console" }
certificates = "/tmp/truckstop-prosody"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "offline" }
modules_disabled = { "s2s", "tls" }

-- Registrations from this machine are on the allow list, so none waits for another.
allow_registration = true
additional_registration_fields = { "email" }
registration_allowlist = { "127.0.0.1", "::1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	muc_room_locking = false
	muc_room_default_public_jids = true
