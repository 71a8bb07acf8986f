-- Stands in for the IM service's settings collector (the component imservice.example): each settings report
-- is appended as one line, "<account> <reported text>", to <settings_log_file>. It answers nothing.
local jid_bare = require "util.jid".bare;
local log_file = module:get_option_string("settings_log_file", "/tmp/settings.log");

module:hook("iq/host", function(event)
	local stanza = event.stanza;
	local report = stanza:get_child("settings");
	if stanza.attr.type ~= "set" or not report then return; end
	local file = assert(io.open(log_file, "a"));
	file:write(jid_bare(stanza.attr.from), " ", report:get_text(), "\n");
	file:close();
	return true;
end);
