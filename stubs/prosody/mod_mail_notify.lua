-- Stands in for a mail service's new-mail notification query (google:mail:notify), read from <mail_notify_dir>/<user>/:
-- each file is an unread mail; total-matched counts them all, a mail-thread-info names each one newer than newer-than-time.
-- An iq without 'to' from a client is routed by Prosody as addressed to the sender's own bare JID ("iq/self").
local st = require "util.stanza";
local lfs = require "lfs";
local now = require "util.time".now;
local mail_dir = module:get_option_string("mail_notify_dir", "/tmp/mail");
local reported = {}; -- ["dir/name@mtime"] = result-time of the first answer that counted that file

module:hook("iq-get/self/google:mail:notify:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local since = tonumber(stanza.tags[1].attr["newer-than-time"]) or 0;
	local dir = mail_dir .. "/" .. origin.username;
	local result_time = math.floor(now() * 1000);
	local found, total = {}, 0;
	if lfs.attributes(dir, "mode") == "directory" then
		for name in lfs.dir(dir) do
			local attr = lfs.attributes(dir .. "/" .. name);
			-- lfs gives whole seconds: a file counts when the last millisecond of its second is newer,
			-- unless an answer at or before 'since' already counted it (a file of that same second)
			local key = attr and (dir .. "/" .. name .. "@" .. attr.modification);
			if attr and attr.mode == "file" then total = total + 1; end
			if attr and attr.mode == "file" and attr.modification * 1000 + 999 > since
					and not (reported[key] and reported[key] <= since) then
				reported[key] = reported[key] or result_time;
				found[#found + 1] = attr.modification * 1000;
			end
		end
	end
	table.sort(found, function (a, b) return a > b; end);
	local reply = st.reply(stanza):tag("mailbox", { xmlns = "google:mail:notify",
		["result-time"] = ("%d"):format(result_time), ["total-matched"] = tostring(total) });
	for _, t in ipairs(found) do
		reply:tag("mail-thread-info", { tid = ("%d"):format(t) }):up();
	end
	origin.send(reply);
	return true;
end);
