/*
 * Stand-in for the operator's middleware server (see MiddlewareServer): one handler per API
 * function the app sends, each answering from the request, the data file and the server's state.
 * Application errors go back as a "code" (with a "status") the way the app reads them.
 */
package middleware;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import middleware.MiddlewareServer.Holder;
import middleware.MiddlewareServer.Ident;
import middleware.MiddlewareServer.Order;

import static middleware.MiddlewareServer.list;

/**
 * Answers each API request the app sends by choosing a handler from the request's "function" name.
 * Each handler reads the request, the loaded data and settings, and the server's shared state
 * (accounts, sign-ins, pings, orders, add-ons, pairing codes), and builds its answer with ok() or
 * code(). call turns away a request, with null, when the identity's role does not fit the function
 * or the request has no "device". Channel visibility runs through active and sees, which the
 * channel list, content keys, channel switching and archive playback all use. Programme guides and
 * the archive are built by programmes, which lays each channel's daily schedule out as timed
 * broadcasts.
 */
class Functions {

    // what the app hashes a typed password with before it sends it (LogOnCustomerAsyncTask)
    private static final String LOGON_SALT_PREFIX = "VFZN!7y5yiu#2&c0WBgU";
    private static final String LOGON_SALT_SUFFIX = "ofOqtA4W%HO1snf+TLtw";
    /**
     * The REGISTER role may call only these three functions, and every other role may call
     * anything but these; call checks both sides with one inequality.
     */
    private static final List<String> REGISTER_FUNCTIONS = Arrays.asList("Register", "MwGetGuiApplication", "ChangePassword");

    /**
     * The server whose data, settings and state maps every handler reads and changes; Functions
     * keeps no state of its own beyond this reference.
     */
    private final MiddlewareServer srv;

    Functions(MiddlewareServer srv) {
        this.srv = srv;
    }

    /** One request: who made it, from which device, with which account or device's packages. */
    private static class Call {
        JSONObject req;
        /**
         * The identity's own device when it has one, otherwise the id the request gives under
         * device.id.
         */
        String device;
        Holder holder;
        /**
         * True for the DEVICE role, where no account is signed in; handlers still read holder
         * then, for example accountInfo reads its packages.
         */
        boolean anonymous;
        /**
         * Read once when the Call is made, so the times in one answer agree; archived and sees
         * read the clock again themselves.
         */
        long now = System.currentTimeMillis();
    }

    /** A broadcast of one schedule entry on one channel; times in ms. */
    private static class Prog {
        JSONObject channel, entry;
        /**
         * Epoch milliseconds; stop is the next entry's start, or the next midnight for a day's
         * last entry.
         */
        long start, stop;
    }

    /** Null when the identity may not make this request: the app then gets nothing it can decrypt. */
    JSONObject call(Ident ident, JSONObject req) throws Exception {
        String function = req.optString("function");
        // Example: a DEVICE identity sending Register gives false != true, so null; a REGISTER
        // identity sending ChannelList gives true != false, also null.
        if ((ident.role == MiddlewareServer.REGISTER) != REGISTER_FUNCTIONS.contains(function) || !req.has("device")) return null;
        Call c = new Call();
        c.req = req;
        // Falls back to the request's own device id when the identity carries none.
        c.device = ident.device != null ? ident.device : req.getJSONObject("device").optString("id");
        c.holder = ident.holder;
        c.anonymous = ident.role == MiddlewareServer.DEVICE;
        // Handlers may throw on missing fields, unknown ids or bad dates; the catch below turns
        // any of these into code 400.
        try {
            switch (function) {
                case "Register": return register(c);
                case "MwGetGuiApplication": return guiApplication(c);
                case "ChangePassword": return changePassword(c);
                case "MwGetSettings": return settings(c);
                case "MwGetMyAccountInfo": return accountInfo(c);
                // time is the formatted local time, timestamp the same instant in whole seconds.
                case "MwGetServerActualTime": return ok().put("time", date(c.now)).put("timestamp", c.now / 1000);
                case "MwUnregisterDevice": return unregisterDevice(c);
                case "MwLogOnCustomer": return logOnCustomer(c);
                case "MwSyncCallbackPing": return syncCallbackPing(c);
                case "MwRegisterCustomerLogin": return registerCustomer(c);
                case "MwGetPingDevice": return pingDevice(c);
                case "MwGetMyDeviceList": return deviceList(c);
                case "MwSwitchChannel": return switchChannel(c);
                case "GetContentKey": return contentKey(c);
                case "ChannelList": return channelList(c);
                case "ActualEpg": return actualEpg(c);
                case "Epg": return epg(c);
                // An unknown channel id gives null, and programmes answers that with no
                // broadcasts, so the answer is count 0 with an empty epg.
                case "ChannelEpg": return programmeList(channel(req.getString("channel_id")), time(req.getString("from")), time(req.getString("to")));
                case "ArchiveBrowserGenres": return archiveGenres();
                case "ArchiveBrowserMain": return archiveMain(c);
                case "ArchiveBrowserSeries": return archiveSeries(c);
                case "ArchiveBrowserSeason": return archiveSeason(c);
                case "GetContentArchive": return contentArchive(c);
                case "MwGetProductList": return productList(c);
                case "MwSetOrderProduct": return orderProduct(c);
                case "MwGetVoucher": return voucher(c);
                case "MwGetAddons": return addons(c);
                case "MwRegisterAddon": return registerAddon(c);
                case "MwUnregisterAddon": return unregisterAddon(c);
                case "MwGetAbout": return ok().put("data", new JSONObject().put("html", srv.data.getString("about")));
                case "MwSetFeedback": return feedback(c);
                default: return code(404, "Unknown function " + function);
            }
        } catch (Exception e) {
            // A JSONException for a missing field, a ParseException from time(), or an
            // IllegalArgumentException from pkg, genre or series all end here with their message.
            return code(400, "Bad request: " + e.getMessage());
        }
    }

    // ---- devices, settings, accounts

    private JSONObject register(Call c) throws Exception {
        String id = c.req.optString("username");
        // An empty username is turned away with null, the same answer as a role that may not call.
        if (id.isEmpty()) return null;
        srv.learnDevice(id);
        srv.log("device " + id + " registered");
        return ok();
    }

    private JSONObject settings(Call c) throws Exception {
        // For a signed-in identity this is also where the device is signed in; a device beyond the
        // account's max_devices gets 416 and no settings.
        if (!c.anonymous && !signIn(c.holder, c.device)) return code(416, "Too many devices use this account");
        JSONObject s = srv.settings;
        return ok().put("setting", new JSONObject().put("data", new JSONObject()
                .put("is_anonymous", c.anonymous)
                .put("debug_mode", s.optBoolean("debug_mode"))
                .put("channel_stats_url", "http://" + s.getString("stats_user") + ":" + s.getString("stats_password") + "@" + srv.getAddress() + "/stats")
                .put("channel_stats_collect_data_time", s.optInt("stats_collect_time", 60))));
    }

    private JSONObject guiApplication(Call c) throws Exception {
        // The category names a list of screens under gui; a category with no list gives 404.
        JSONArray screens = srv.data.getJSONObject("gui").optJSONArray(c.req.optString("category"));
        if (screens == null) return code(404, "No screens for " + c.req.optString("category"));
        JSONArray out = new JSONArray();
        for (JSONObject screen : list(screens)) {
            // Each screen is copied through its JSON text, so turning logo and background into
            // absolute URLs leaves srv.data unchanged.
            JSONObject copy = new JSONObject(screen.toString());
            out.put(copy.put("logo", url(copy.optString("logo"))).put("background", url(copy.optString("background"))));
        }
        return ok().put("data", out);
    }

    private JSONObject accountInfo(Call c) throws Exception {
        // Anonymous callers get a made-up record whose identifier is the device id; signed-in
        // callers get a copy of the holder's account data.
        JSONObject data = c.anonymous ? new JSONObject().put("guest_id", 0).put("name", "").put("identifier", c.device)
                : new JSONObject(c.holder.data().toString());
        data.put("anonymous", c.anonymous);
        JSONArray packages = new JSONArray();
        for (JSONObject entry : c.holder.packages) {
            // Package timestamps are kept in seconds and sent formatted after multiplying by 1000.
            JSONObject p = new JSONObject(entry.toString()).put("channels_package", pkg(entry.getInt("channels_package_id")).getString("name"))
                    .put("valid_from", date(entry.getLong("valid_from_timestamp") * 1000));
            // A valid_to_timestamp of 0 means no end date, so valid_to is left out, matching how
            // active() reads 0.
            if (entry.getLong("valid_to_timestamp") != 0) p.put("valid_to", date(entry.getLong("valid_to_timestamp") * 1000));
            packages.put(p);
        }
        return ok().put("data", new JSONArray().put(new JSONObject().put("account_data", data).put("packages", packages)));
    }

    private JSONObject unregisterDevice(Call c) {
        // Anonymous callers change nothing but still get OK.
        if (!c.anonymous) {
            c.holder.devices.remove(c.device);
            // Removing the device from signedIn too means later key requests from it fall back to
            // the identity's own holder.
            srv.signedIn.remove(c.device);
            srv.log("device " + c.device + " signed out of " + c.holder.data().optString("identifier"));
        }
        return ok();
    }

    private JSONObject logOnCustomer(Call c) throws Exception {
        JSONObject login = c.req.getJSONObject("login");
        String username = login.optString("username");
        Holder account = srv.account(username);
        if (account == null) return code(401, "Unknown user " + username);
        if (!account.active) return code(406, "Account not activated");
        // The app sends SHA-256 hex of the prefix, the typed password and the suffix, so the same
        // hash is built from the stored password; an account with no stored password never
        // matches.
        if (account.password == null || !MiddlewareServer.sha256hex(LOGON_SALT_PREFIX + account.password + LOGON_SALT_SUFFIX).equals(login.optString("password")))
            return code(401, "Wrong password");
        // Checked before any confirmation is started, so a full account never gets a pending
        // sign-in.
        if (full(account, c.device)) return code(416, "Too many devices use this account");
        // Without confirm_login in the account info the device is signed in at once.
        if (!account.info.optBoolean("confirm_login")) {
            signIn(account, c.device);
            return ok();
        }
        String token = token();
        // The pending sign-in is kept under a random token with its user and device, unconfirmed,
        // until something sets confirmed to true.
        srv.pings.put(token, new JSONObject().put("username", username).put("device", c.device).put("confirmed", false));
        srv.log("mail to " + username + ": confirm the sign-in on device " + c.device + ": " + srv.base() + "/confirm?ping=" + token);
        // The answer is code 200 with ping.id, the token MwSyncCallbackPing later takes back as
        // data.id.
        return code(200, "Confirm the sign-in").put("ping", new JSONObject().put("id", token));
    }

    private JSONObject syncCallbackPing(Call c) throws Exception {
        JSONObject ping = srv.pings.get(c.req.getJSONObject("data").optString("id"));
        // The token must exist and belong to the same device that started the sign-in; otherwise
        // 500.
        if (ping == null || !ping.getString("device").equals(c.device)) return code(500, "Unknown sign-in");
        if (!ping.getBoolean("confirmed")) return code(301, "Waiting for confirmation");
        // 301 keeps the app waiting; once confirmed, signIn can still give 416 if the account
        // filled up in the meantime.
        return signIn(srv.account(ping.getString("username")), c.device) ? ok() : code(416, "Too many devices use this account");
    }

    private JSONObject registerCustomer(Call c) throws Exception {
        JSONObject r = c.req.getJSONObject("register");
        // optString with a null default gives null for an absent field; an e-mail wins over a
        // phone number when both are given.
        String email = r.optString("email", null), phone = r.optString("phone", null), login = email != null ? email : phone;
        if (login == null || login.isEmpty()) return code(500, "An e-mail or a phone number is needed");
        if (srv.account(login) != null) return code(401, login + " is already registered");
        // The id comes from the account count before the add, so with 3 accounts both guest_id and
        // identifier use 2003.
        JSONObject data = new JSONObject().put("guest_id", 2000 + srv.accounts.size()).put("name", login).put("identifier", "C-" + (2000 + srv.accounts.size()));
        Holder account = new Holder(new JSONObject().put("account_data", email != null ? data.put("email", email) : data.put("phone", phone)));
        srv.accounts.add(account);
        if (email != null) {
            // the password came hashed with the registration salt: the stand-in cannot learn it
            account.active = false;
            String token = token();
            srv.activations.put(token, account);
            srv.log("mail to " + email + ": activate your account: " + srv.base() + "/activate?token=" + token);
            return code(200, "An activation e-mail was sent to " + email);
        }
        // A six-digit code padded with zeros, for example 42 becomes "000042", is both the SMS
        // code and the account's password.
        account.password = String.format("%06d", srv.random.nextInt(1000000));
        srv.rekey();
        srv.log("SMS to " + phone + ": your code is " + account.password);
        return code(200, "An SMS code was sent to " + phone);
    }

    private JSONObject changePassword(Call c) throws Exception {
        String login = c.req.getJSONObject("data").optString("customer_login");
        Holder account = srv.account(login);
        // This function answers with status "ok" or "error" and no code, unlike the other
        // handlers.
        if (account == null || !account.active) return new JSONObject().put("status", "error").put("message", "No account for " + login);
        // The new password is the first 10 characters of a random token.
        account.password = token().substring(0, 10);
        srv.rekey();
        srv.log("mail to " + login + ": your new password is " + account.password);
        return new JSONObject().put("status", "ok");
    }

    private boolean full(Holder account, String device) {
        int max = account.info.optInt("max_devices");
        // Example with max_devices 2 and devices {A, B}: A is not full, as it is already counted,
        // while C is; a max of 0 or none means no limit.
        return !account.devices.contains(device) && max > 0 && account.devices.size() >= max;
    }

    private boolean signIn(Holder account, String device) {
        if (full(account, device)) return false;
        // The sign-in is logged only when the device is new to the account; signedIn is updated
        // every time.
        if (account.devices.add(device)) srv.log("device " + device + " signed in to " + account.data().optString("identifier"));
        // signedIn maps the device to the account whose packages contentKey uses for it.
        srv.signedIn.put(device, account);
        return true;
    }

    private JSONObject pingDevice(Call c) throws Exception {
        String code = srv.pairingCodes.get(c.device);
        // A device keeps the same pairing code once one is made.
        if (code == null) {
            code = String.format("%06d", srv.random.nextInt(1000000));
            srv.pairingCodes.put(c.device, code);
            srv.log("pairing code of device " + c.device + ": " + code);
        }
        return ok().put("device_data", new JSONObject().put("stb_status", "OK").put("ping_code", code));
    }

    private JSONObject deviceList(Call c) throws Exception {
        JSONArray out = new JSONArray();
        String type = c.req.optString("device_type", null);
        for (JSONObject d : list(c.holder.info.optJSONArray("devices"))) {
            // The calling device is left out, and with device_type given so is every device of
            // another type (&& binds tighter than ||).
            if (d.getString("device_id").equals(c.device) || type != null && !type.equals(d.optString("type"))) continue;
            out.put(new JSONObject().put("remote_access", d.getBoolean("remote_access")).put("device_id", d.getString("device_id"))
                    .put("alias", d.getString("alias")).put("device_os", d.getString("device_os")));
        }
        return ok().put("device_data", new JSONObject().put("device_list", out));
    }

    private JSONObject switchChannel(Call c) throws Exception {
        String target = c.req.optString("switch_device_id"), content = c.req.optString("id_content"), status = "Unknown device";
        for (JSONObject d : list(c.holder.info.optJSONArray("devices"))) {
            if (!d.getString("device_id").equals(target)) continue;
            // Status stays "Unknown device" unless the target is in the account's devices;
            // otherwise remote access comes first, then whether the caller itself could see the
            // content.
            status = !d.getBoolean("remote_access") ? "Remote access is off" : !sees(c.holder, c.device, content) ? "Channel not available" : "OK";
        }
        // Only a switch that passed every check is recorded and logged.
        if (status.equals("OK")) {
            srv.switches.add(new JSONObject().put("from", c.device).put("device", target).put("id_content", content).put("time", date(c.now)));
            srv.log("device " + target + " switched to " + content + " by " + c.device);
        }
        return ok().put("device_data", new JSONObject().put("stb_status", status));
    }

    // ---- channels, keys, programmes

    private JSONObject channelList(Call c) throws Exception {
        String type = c.req.optString("type");
        List<JSONObject> channels = new ArrayList<>();
        JSONArray promo = new JSONArray();
        // Worked out once per request, with the Call's time.
        Set<Integer> active = active(c.holder, c.now);
        for (JSONObject ch : list(srv.data.getJSONArray("channels"))) {
            if (!type.equals(ch.getString("type"))) continue;
            // A channel of an active package goes in the list, carrying its watch limit only for
            // anonymous callers; any other channel with a promo value goes in promo, always with
            // its limit.
            if (active.contains(ch.getInt("package"))) channels.add(channelJson(ch, c.anonymous));
            else if (ch.has("promo")) promo.put(channelJson(ch, true));
        }
        if (type.equals("tv")) {
            for (JSONObject addon : list(srv.data.getJSONArray("addons"))) {
                // Only sources of add-ons installed on this device are added, as channels with ids
                // like "<add-on>-<source>" and a single quality-1 stream.
                if (!installed(c.device).contains(addon.getString("id"))) continue;
                for (JSONObject source : list(addon.getJSONArray("sources"))) {
                    String id = addon.getString("id") + "-" + source.getInt("id");
                    channels.add(new JSONObject().put("id", id).put("name", source.getString("title")).put("adult", false)
                            .put("stream", new JSONArray().put(new JSONObject().put("url", hlsUrl(id, 1)).put("type_id", source.getInt("type_id"))))
                            .put("id_content", id).put("description", addon.getString("description")).put("addonId", addon.getString("id"))
                            .put("addonName", addon.getString("name")).put("addonDescription", addon.getString("description"))
                            .put("addonCreated", addon.getString("created")));
                }
            }
        }
        int offset = c.req.optInt("offset"), limit = c.req.optInt("limit", 1000);
        // Offset and limit are clamped to the list, so 10 channels with offset 8 and limit 5 give
        // items 8 and 9, and an offset past the end gives an empty page.
        JSONObject answer = ok().put("channels", array(channels.subList(Math.min(offset, channels.size()), Math.min(offset + limit, channels.size()))));
        // Promo channels are left out of paging and only sent when there are any.
        if (promo.length() > 0) answer.put("promo", promo);
        if (type.equals("tv")) {
            // the list holds until the day's watch limits reset or a package runs out
            Calendar midnight = day(c.now);
            midnight.add(Calendar.DATE, 1);
            // The bound starts at the next local midnight, in seconds.
            long to = midnight.getTimeInMillis() / 1000;
            for (JSONObject e : c.holder.packages) {
                long end = e.getLong("valid_to_timestamp");
                // An active package ending before that midnight lowers the bound: at 20:00, a
                // package ending at 22:00 makes the list valid until 22:00. Ends of 0 never pass
                // end > now.
                if (!e.getBoolean("has_order") && end > c.now / 1000 && end < to) to = end;
            }
            answer.put("list_valid", new JSONObject().put("from", new JSONObject().put("timestamp", c.now / 1000)).put("to", new JSONObject().put("timestamp", to)));
        }
        return answer;
    }

    private JSONObject channelJson(JSONObject ch, boolean limited) throws Exception {
        String id = ch.getString("id_content");
        JSONObject j = new JSONObject().put("id", ch.getString("id")).put("name", ch.getString("name")).put("logo", url(ch.optString("logo")))
                .put("archive", ch.optBoolean("archive")).put("adult", ch.optBoolean("adult"));
        // a watch limit in seconds: for anonymous viewers, and on promo channels
        if (limited && ch.has("promo")) j.put("promo", ch.getLong("promo"));
        // One stream per quality, each with quality 1's kind of URL built from the channel's
        // id_content and its quality id.
        JSONArray streams = new JSONArray();
        for (JSONObject q : qualities(ch)) {
            streams.put(new JSONObject().put("url", hlsUrl(id, q.getInt("quality_id"))).put("type_id", 1).put("quality_human", q.getString("quality_human"))
                    .put("quality_id", q.getInt("quality_id")).put("resolution", q.getInt("resolution"))
                    .put("cache", srv.data.getJSONObject("caches").getJSONObject(ch.getString("cache"))));
        }
        return j.put("snapshot", new JSONObject().put("url", url(ch.optString("logo")))).put("stream", streams)
                .put("id_content", id).put("description", ch.optString("description"));
    }

    private JSONObject contentKey(Call c) throws Exception {
        String url = c.req.optString("id"), id = url.substring(url.lastIndexOf('/') + 1);
        // keys are asked for by the device; a signed-in user's packages count for it
        Holder holder = srv.signedIn.containsKey(c.device) ? srv.signedIn.get(c.device) : c.holder;
        // The URL must be exactly keyUrl(id), and the content must pass the same sees test the
        // channel list uses, promo channels included; anything else gets 403.
        if (!url.equals(keyUrl(id)) || !sees(holder, c.device, id)) return code(403, "No key for " + url);
        // The key is sent as hex of the 16 bytes contentKey derives.
        return ok().put("key", MiddlewareServer.hex(contentKey(id)));
    }

    private JSONObject actualEpg(Call c) throws Exception {
        JSONObject epg = new JSONObject();
        JSONArray ids = c.req.getJSONArray("channels");
        for (int i = 0; i < ids.length(); i++) {
            // Broadcasts from now through the next two days are looked at.
            List<Prog> progs = programmes(channel(ids.getString(i)), c.now, c.now + 2 * 86400000L);
            JSONArray list = new JSONArray();
            // the one on now, then "next" more; stop one second early, as the app adds a second
            for (Prog p : progs.subList(0, Math.min(progs.size(), c.req.optInt("next") + 1))) {
                list.put(new JSONObject().put("title", p.entry.getString("title")).put("desc", p.entry.optString("desc"))
                        .put("start", date(p.start)).put("stop", date(p.stop - 1000)));
            }
            // A channel with no schedule is left out of epg rather than given an empty list.
            if (list.length() > 0) epg.put(ids.getString(i), new JSONObject().put("epg", list));
        }
        return ok().put("epg", epg);
    }

    private JSONObject epg(Call c) throws Exception {
        JSONObject answer = ok();
        JSONArray ids = c.req.getJSONArray("channels");
        long from = time(c.req.getString("from")), to = time(c.req.getString("to"));
        for (int i = 0; i < ids.length(); i++) {
            // Unknown channel ids are skipped; each known one gets its own count and epg under its
            // id.
            if (channel(ids.getString(i)) != null) answer.put(ids.getString(i), programmeList(channel(ids.getString(i)), from, to));
        }
        return answer;
    }

    private JSONObject programmeList(JSONObject ch, long from, long to) throws Exception {
        JSONArray epg = new JSONArray();
        for (Prog p : programmes(ch, from, to)) {
            // duration is in seconds; a genre id that is not in the data throws and the request
            // gets 400.
            epg.put(new JSONObject().put("title", p.entry.getString("title")).put("description", p.entry.optString("desc"))
                    .put("duration", (p.stop - p.start) / 1000).put("genres", new JSONArray().put(genre(p.entry).getString("title")))
                    .put("start", date(p.start)).put("stop", date(p.stop)).put("archived", archived(p)).put("image", icon(p)));
        }
        return new JSONObject().put("count", epg.length()).put("epg", epg);
    }

    /** The broadcasts of a channel that overlap [from, to), from its daily schedule. */
    private List<Prog> programmes(JSONObject ch, long from, long to) throws Exception {
        List<Prog> progs = new ArrayList<>();
        // A null channel or a schedule name not in the data gives an empty list.
        JSONArray schedule = ch == null ? null : srv.data.getJSONObject("schedules").optJSONArray(ch.optString("schedule"));
        if (schedule == null) return progs;
        // Days run from the local day before from's day up to the last one starting before to, and
        // every entry is laid out on each of them.
        for (Calendar day = day(from - 86400000L); day.getTimeInMillis() < to; day.add(Calendar.DATE, 1)) {
            for (int i = 0; i < schedule.length(); i++) {
                Prog p = new Prog();
                p.channel = ch;
                p.entry = schedule.getJSONObject(i);
                p.start = at(day, p.entry.getString("at"));
                // With entries at 06:00 and 20:00, a day gives 06:00–20:00 and 20:00–midnight;
                // nothing covers midnight to 06:00.
                p.stop = i + 1 < schedule.length() ? at(day, schedule.getJSONObject(i + 1).getString("at")) : day(p.start + 86400000L).getTimeInMillis();
                // Kept when it overlaps [from, to): it ends after from and starts before to.
                if (p.stop > from && p.start < to) progs.add(p);
            }
        }
        return progs;
    }

    private boolean archived(Prog p) {
        long now = System.currentTimeMillis();
        // Archived means an archive channel, already ended, and started within archive_days (7
        // when unset) of the current clock.
        return p.channel.optBoolean("archive") && p.stop <= now && p.start >= now - srv.settings.optInt("archive_days", 7) * 86400000L;
    }

    // ---- archive

    private JSONObject archiveGenres() throws Exception {
        JSONArray genres = new JSONArray();
        for (JSONObject g : list(srv.data.getJSONArray("genres"))) genres.put(new JSONObject().put("id", g.getString("id")).put("title", g.getString("title")));
        return ok().put("genres", genres);
    }

    /** The archived broadcasts of the archive channels asked for, newest first. */
    private List<Prog> archive(Call c) throws Exception {
        List<Prog> progs = new ArrayList<>();
        JSONArray ids = c.req.optJSONArray("channels");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject ch = channel(ids.getString(i));
            // Only broadcasts of the asked-for channels in the archive window are read; unknown
            // ids yield nothing.
            for (Prog p : programmes(ch, c.now - srv.settings.optInt("archive_days", 7) * 86400000L, c.now)) {
                if (archived(p)) progs.add(p);
            }
        }
        // Newest start first; the other archive answers rely on this order.
        progs.sort(Comparator.comparingLong((Prog p) -> p.start).reversed());
        return progs;
    }

    private JSONObject archiveMain(Call c) throws Exception {
        // all stays unfiltered so series and episode numbers do not change with a genre or search
        // filter.
        List<Prog> all = archive(c), progs = new ArrayList<>(all);
        String genre = c.req.optString("genre", null), search = c.req.optString("search_fulltext", null);
        // && binds tighter than ||: a broadcast is dropped when a genre is given and differs, or a
        // search is given and is not found, case-insensitively, in its title and description.
        progs.removeIf(p -> genre != null && !genre.equals(p.entry.optString("genre")) || search != null
                && !(p.entry.optString("title") + " " + p.entry.optString("desc")).toLowerCase().contains(search.toLowerCase()));
        // all genres: the most popular first
        if (genre == null && search == null) progs.sort(Comparator.comparingDouble((Prog p) -> -p.entry.optDouble("score")));
        List<JSONObject> items = new ArrayList<>();
        Set<Integer> series = new HashSet<>();
        for (Prog p : progs) {
            // A series appears once, at the place of its first airing in progs, and its counts
            // come from all rather than the filtered list.
            if (!p.entry.has("series")) items.add(item(p, all));
            else if (series.add(p.entry.getInt("series"))) {
                List<Prog> airings = airings(all, p.entry.getInt("series"));
                items.add(new JSONObject().put("title", series(p.entry.getInt("series")).getString("title")).put("icon", icon(p))
                        .put("score", p.entry.getDouble("score")).put("type_series", new JSONObject().put("id", p.entry.getInt("series"))
                                .put("season_count", seasons(airings)).put("programme_count", airings.size())));
            }
        }
        return page(items, c);
    }

    private JSONObject archiveSeries(Call c) throws Exception {
        List<Prog> all = archive(c), airings = airings(all, c.req.getInt("series"));
        List<JSONObject> items = new ArrayList<>();
        // Without any airing the answer is an empty page.
        if (airings.isEmpty()) return page(items, c);
        int seasons = seasons(airings), perSeason = series(c.req.getInt("series")).getInt("per_season");
        for (int s = seasons; s >= 1 && seasons > 1; s--) {
            // With 7 airings and per_season 3 there are 3 seasons, listed 3, 2, 1 with counts
            // min(3, 7-6)=1, then 3 and 3.
            int count = Math.min(perSeason, airings.size() - (s - 1) * perSeason);
            items.add(new JSONObject().put("type_season", new JSONObject().put("season_number", s).put("programme_count", count))
                    .put("icon", icon(airings.get(0))).put("score", airings.get(0).entry.getDouble("score")));
        }
        // A single season lists its airings themselves instead of one season entry.
        if (seasons == 1) for (Prog p : airings) items.add(item(p, all));
        return page(sorted(items, c), c);
    }

    private JSONObject archiveSeason(Call c) throws Exception {
        List<Prog> all = archive(c);
        List<JSONObject> items = new ArrayList<>();
        for (Prog p : airings(all, c.req.getInt("series"))) {
            // An airing's zero-based episode index divided by per_season, plus 1, is its season:
            // index 4 with per_season 3 is season 2.
            if (episode(p, all) / series(c.req.getInt("series")).getInt("per_season") + 1 == c.req.getInt("season")) items.add(item(p, all));
        }
        return page(sorted(items, c), c);
    }

    private JSONObject contentArchive(Call c) throws Exception {
        String id = c.req.getString("channel_id");
        JSONObject ch = channel(id);
        long from = time(c.req.getString("from")), to = time(c.req.getString("to")), oldest = c.now - srv.settings.optInt("archive_days", 7) * 86400000L;
        // Refused when the channel is unknown, has no archive, is not visible to the caller, ends
        // in the future, or starts before the oldest archived time.
        if (ch == null || !ch.optBoolean("archive") || !sees(c.holder, c.device, id) || to > c.now || from < oldest)
            return code(403, "Not in the archive");
        // the recording runs a little before and after the programme
        long fromPlay = Math.max(from - 120000, oldest), toPlay = Math.min(to + 300000, c.now);
        // Always the channel's first quality, with the range in seconds as query parameters.
        return ok().put("stream", hlsUrl(id, qualities(ch).get(0).getInt("quality_id")) + "?from=" + fromPlay / 1000 + "&to=" + toPlay / 1000)
                .put("from_play", date(fromPlay)).put("to_play", date(toPlay)).put("from_epg", date(from));
    }

    private List<Prog> airings(List<Prog> all, int series) {
        List<Prog> airings = new ArrayList<>();
        // Entries without a series read as -1.
        for (Prog p : all) if (p.entry.optInt("series", -1) == series) airings.add(p);
        return airings;
    }

    /** Airings of a series count as its episodes, the oldest archived one first. */
    private int episode(Prog p, List<Prog> all) {
        int n = 0;
        // The count of this series' older airings in all, so the oldest archived airing is episode
        // 0.
        for (Prog other : airings(all, p.entry.optInt("series"))) if (other.start < p.start) n++;
        return n;
    }

    private int seasons(List<Prog> airings) throws Exception {
        int perSeason = series(airings.get(0).entry.getInt("series")).getInt("per_season");
        // Ceiling division: 7 airings with per_season 3 give (7+2)/3 = 3. The list must not be
        // empty, as its first entry names the series.
        return (airings.size() + perSeason - 1) / perSeason;
    }

    private JSONObject item(Prog p, List<Prog> all) throws Exception {
        String title = p.entry.getString("title");
        if (p.entry.has("series")) {
            int perSeason = series(p.entry.getInt("series")).getInt("per_season"), n = episode(p, all);
            // Episode index 4 with per_season 3 is titled S2 E2.
            title += " S" + (n / perSeason + 1) + " E" + (n % perSeason + 1);
        }
        return new JSONObject().put("title", title).put("channel", p.channel.getString("name")).put("channel_id_content", p.channel.getString("id_content"))
                .put("description", p.entry.optString("desc")).put("start", date(p.start)).put("stop", date(p.stop))
                .put("icon", icon(p)).put("score", p.entry.getDouble("score"));
    }

    private static List<JSONObject> sorted(List<JSONObject> items, Call c) {
        // Items arrive newest or highest season first; "episode_asc" reverses them in place and
        // any other value keeps them.
        if ("episode_asc".equals(c.req.optString("sort"))) java.util.Collections.reverse(items);
        return items;
    }

    private static JSONObject page(List<JSONObject> items, Call c) throws Exception {
        // total_count is the unpaged size; the limit defaults to 20 here, against 1000 for channel
        // lists.
        int offset = Math.min(c.req.optInt("offset"), items.size()), limit = c.req.optInt("limit", 20);
        return ok().put("total_count", items.size()).put("items", array(items.subList(offset, Math.min(offset + limit, items.size()))));
    }

    // ---- shop and vouchers

    private JSONObject productList(Call c) throws Exception {
        String channel = c.req.optString("channel", null);
        JSONObject channels = new JSONObject();
        JSONArray all = new JSONArray(), byChannel = new JSONArray(), others = new JSONArray();
        for (JSONObject product : list(srv.data.getJSONArray("products"))) {
            JSONArray ids = new JSONArray();
            JSONObject types = new JSONObject();
            boolean hasChannel = false;
            for (JSONObject ch : list(srv.data.getJSONArray("channels"))) {
                if (ch.getInt("package") != product.getInt("package")) continue;
                // Channel ids must be numeric here, or the request gets 400.
                ids.put(Integer.parseInt(ch.getString("id")));
                // channels is shared by all products and keyed by channel id, so a channel in
                // several packages appears once.
                channels.put(ch.getString("id"), new JSONObject().put("id_content", ch.getString("id_content")).put("name", ch.getString("name"))
                        .put("type", ch.getString("type")).put("logo", url(ch.optString("logo"))).put("adult", ch.optBoolean("adult")));
                // Counts per type: 3 tv and 1 radio channel give
                // {"tv":{"count":3},"radio":{"count":1}}.
                types.put(ch.getString("type"), new JSONObject().put("count", types.has(ch.getString("type")) ? types.getJSONObject(ch.getString("type")).getInt("count") + 1 : 1));
                hasChannel |= ch.getString("id_content").equals(channel);
            }
            JSONArray validity = new JSONArray();
            for (JSONObject e : c.holder.packages) {
                // package_validity lists each of the holder's entries for this product's package,
                // ordered or not.
                if (e.getInt("channels_package_id") == product.getInt("package")) validity.put(new JSONObject().put("has_order", e.getBoolean("has_order"))
                        .put("valid_from_timestamp", e.getLong("valid_from_timestamp")).put("valid_to_timestamp", e.getLong("valid_to_timestamp")));
            }
            JSONObject p = new JSONObject().put("id", product.getLong("id")).put("name", product.getString("name")).put("adult", product.optBoolean("adult"))
                    .put("processing_type", product.getString("processing_type")).put("channel_stats", new JSONObject().put("types", types))
                    .put("time_intervals", product.getJSONArray("time_intervals")).put("channels", ids).put("package_validity", validity);
            (channel == null ? all : hasChannel ? byChannel : others).put(p);
        }
        return ok().put("data", new JSONObject().put("channels", channels)
                .put("products", channel == null ? all : new JSONObject().put("by_channel", byChannel).put("others", others)));
    }

    private JSONObject orderProduct(Call c) throws Exception {
        // Only the first order line is read.
        JSONObject line = c.req.getJSONArray("data").getJSONObject(0), product = null, interval = null;
        for (JSONObject p : list(srv.data.getJSONArray("products"))) if (p.getLong("id") == line.optLong("product_id")) product = p;
        for (JSONObject t : list(product == null ? null : product.getJSONArray("time_intervals"))) {
            if (t.getString("id").equals(line.getJSONObject("extras").optString("time_interval"))) interval = t;
        }
        // the app reads data.created_oder[0] whatever the code
        JSONObject created = new JSONObject();
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("created_oder", new JSONArray().put(created)));
        // The error answers still carry the empty created_oder entry the app reads.
        if (interval == null) return answer.put("code", 404).put("status", "Unknown product");
        if (c.anonymous) return answer.put("code", 403).put("status", "Sign in to order");
        long now = c.now / 1000;
        Order order = new Order();
        // Ids follow the stored order count, so with 4 orders stored the next is 5.
        order.id = srv.orders.size() + 1;
        order.holder = c.holder;
        order.product = product;
        order.interval = interval;
        srv.orders.put(order.id, order);
        created.put("order_id", order.id);
        if (product.getString("processing_type").equals("none")) {
            order.paid = true;
            // Products needing no processing are paid at once, and their package entry has
            // has_order false, so active() counts it.
            order.entry = srv.addPackage(c.holder, product.getInt("package"), now, now + seconds(interval), false);
        } else {
            // Other products get an entry with has_order true, which active() and the list_valid
            // bound skip, and a payment URL for the order.
            order.entry = srv.addPackage(c.holder, product.getInt("package"), now, now + seconds(interval), true);
            created.put("payment_url", srv.base() + "/pay?order=" + order.id);
        }
        srv.log("order " + order.id + " of " + product.getString("name") + " (" + interval.getString("id") + ") by "
                + c.holder.data().optString("identifier") + (order.paid ? ": active" : ": awaiting payment at " + created.optString("payment_url")));
        return answer.put("code", 200).put("status", "OK");
    }

    static long seconds(JSONObject interval) {
        String type = interval.optString("type");
        long unit = type.equals("year") ? 365 : type.equals("month") ? 30 : type.equals("week") ? 7 : 1;
        // Months count as 30 days and years as 365; an unknown type counts as days. Three months:
        // 3 × 30 × 86400 = 7,776,000 seconds.
        return interval.optInt("interval", 1) * unit * 86400;
    }

    private JSONObject voucher(Call c) throws Exception {
        JSONObject voucher = srv.vouchers.get(c.req.optString("voucher"));
        // Checked in this order: unknown 1002, already used 1001, anonymous caller 1003.
        if (voucher == null) return code(1002, "Unknown voucher");
        if (voucher.has("used_by")) return code(1001, "Voucher already used");
        if (c.anonymous) return code(1003, "Sign in to use a voucher");
        long now = c.now / 1000;
        srv.addPackage(c.holder, voucher.getInt("package"), now, now + voucher.getInt("days") * 86400L, false);
        // Marking used_by makes a voucher work once.
        voucher.put("used_by", c.holder.data().optString("identifier"));
        srv.log("voucher " + c.req.optString("voucher") + " used by " + voucher.getString("used_by"));
        return ok();
    }

    // ---- add-ons

    private JSONObject addons(Call c) throws Exception {
        JSONArray open = new JSONArray(), own = new JSONArray();
        for (JSONObject addon : list(srv.data.getJSONArray("addons"))) {
            // With without_empty_sources, add-ons with no sources are left out of both lists.
            if (c.req.optBoolean("without_empty_sources") && addon.getJSONArray("sources").length() == 0) continue;
            // Public add-ons are always listed; private ones only once installed on this device.
            if (addon.getBoolean("public")) open.put(addonJson(addon, c.device));
            else if (installed(c.device).contains(addon.getString("id"))) own.put(addonJson(addon, c.device));
        }
        return ok().put("addons", new JSONObject().put("public", open).put("private", own));
    }

    private JSONObject registerAddon(Call c) throws Exception {
        String id = c.req.optString("id");
        for (JSONObject addon : list(srv.data.getJSONArray("addons"))) {
            boolean open = addon.getBoolean("public");
            // A public add-on is matched by its id, a private one by its code; either way its id
            // is what gets installed.
            if (!(open ? addon.getString("id") : addon.optString("code")).equals(id)) continue;
            installed(c.device).add(addon.getString("id"));
            srv.log("add-on " + addon.getString("id") + " installed on " + c.device);
            JSONArray one = new JSONArray().put(addonJson(addon, c.device));
            // The one add-on goes in whichever of the two lists fits its kind, the other stays
            // empty.
            return ok().put("data", new JSONObject().put("public", open ? one : new JSONArray()).put("private", open ? new JSONArray() : one));
        }
        return code(500, "Unknown add-on " + id);
    }

    private JSONObject unregisterAddon(Call c) {
        // Removal is by add-on id; one not installed on this device gives 404.
        if (!installed(c.device).remove(c.req.optString("id"))) return code(404, "Add-on not installed");
        srv.log("add-on " + c.req.optString("id") + " removed from " + c.device);
        return ok();
    }

    private JSONObject addonJson(JSONObject addon, String device) throws Exception {
        JSONArray sources = new JSONArray();
        for (JSONObject s : list(addon.getJSONArray("sources"))) {
            // Each source is copied and given the HLS URL of its "<add-on>-<source>" content id.
            sources.put(new JSONObject(s.toString()).put("url", hlsUrl(addon.getString("id") + "-" + s.getInt("id"), 1)));
        }
        return new JSONObject().put("id", addon.getString("id")).put("name", addon.getString("name")).put("description", addon.getString("description"))
                .put("assigned", installed(device).contains(addon.getString("id")) ? 1 : 0).put("sources", sources);
    }

    private Set<String> installed(String device) {
        // The device's set is created empty on first lookup and kept in srv.addons.
        return srv.addons.computeIfAbsent(device, d -> new LinkedHashSet<>());
    }

    private JSONObject feedback(Call c) throws Exception {
        JSONObject data = c.req.getJSONObject("data");
        // A missing or blank message gives 400 and nothing is stored.
        if (data.optString("message").trim().isEmpty()) return code(400, "The message is empty");
        // A copy of the feedback is stored with the sending device and the time.
        srv.feedback.add(new JSONObject(data.toString()).put("device", c.device).put("time", date(c.now)));
        srv.log("feedback from " + data.optString("email") + ": " + data.optString("subject"));
        return code(200, "Thank you");
    }

    // ---- lookups

    /** The package ids a holder has now: the free ones and those paid and running. */
    private Set<Integer> active(Holder holder, long now) throws Exception {
        Set<Integer> ids = new HashSet<>();
        JSONArray free = srv.settings.getJSONArray("free_packages");
        // Free packages count for every holder, anonymous or not.
        for (int i = 0; i < free.length(); i++) ids.add(free.getInt(i));
        for (JSONObject e : holder.packages) {
            long to = e.getLong("valid_to_timestamp");
            // An entry counts when it is not awaiting payment, has started, and has no end (0) or
            // ends later: with now at second 1000, an entry ending at 1000 is out.
            if (!e.getBoolean("has_order") && e.getLong("valid_from_timestamp") <= now / 1000 && (to == 0 || to > now / 1000))
                ids.add(e.getInt("channels_package_id"));
        }
        return ids;
    }

    /** Whether the channel list of this holder and device holds the content, as a channel or a promo. */
    private boolean sees(Holder holder, String device, String id) throws Exception {
        JSONObject ch = channel(id);
        // A channel with a promo value passes whatever the holder has.
        if (ch != null) return active(holder, System.currentTimeMillis()).contains(ch.getInt("package")) || ch.has("promo");
        // For "news-3" the add-on "news" must be installed on this device and the data must have
        // its source 3.
        return id.contains("-") && installed(device).contains(id.substring(0, id.lastIndexOf('-'))) && content(id) != null;
    }

    private JSONObject channel(String id) {
        // Channels are matched by id_content, not by id.
        for (JSONObject ch : list(srv.data.optJSONArray("channels"))) if (ch.optString("id_content").equals(id)) return ch;
        return null;
    }

    /** A channel, or an add-on source ("<add-on>-<source>"), by the content id its streams carry. */
    JSONObject content(String id) throws Exception {
        if (channel(id) != null) return channel(id);
        for (JSONObject addon : list(srv.data.getJSONArray("addons"))) {
            for (JSONObject s : list(addon.getJSONArray("sources"))) {
                // An add-on source is answered with just its id_content.
                if ((addon.getString("id") + "-" + s.getInt("id")).equals(id)) return new JSONObject().put("id_content", id);
            }
        }
        return null;
    }

    List<JSONObject> qualities(JSONObject ch) throws Exception {
        List<JSONObject> qualities = list(ch.optJSONArray("qualities"));
        // A channel without qualities gets one default SD quality, id 1 at 576.
        if (qualities.isEmpty()) qualities.add(new JSONObject().put("quality_id", 1).put("resolution", 576).put("quality_human", "SD"));
        return qualities;
    }

    JSONObject quality(JSONObject ch, int qualityId) throws Exception {
        for (JSONObject q : qualities(ch)) if (q.getInt("quality_id") == qualityId) return q;
        // An unknown quality id falls back to the first quality.
        return qualities(ch).get(0);
    }

    byte[] contentKey(String id) {
        // The first 16 bytes of SHA-256 over key_seed, "/" and the id, the length of an HLS
        // AES-128 key; the same id and seed always give the same key.
        return Arrays.copyOf(MiddlewareServer.sha256((srv.settings.optString("key_seed") + "/" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8)), 16);
    }

    /** The key URI the playlists name; the app fetches it through its encrypted-file handler. */
    static String keyUrl(String id) {
        return "encrypted-file://key/" + id;
    }

    private String hlsUrl(String id, int qualityId) {
        // For channel 106 in quality 1 this is the server base followed by "/hls/106/1.m3u8".
        return srv.base() + "/hls/" + id + "/" + qualityId + ".m3u8";
    }

    private String url(String path) {
        // Paths starting with "/" are made absolute on this server; anything else, including an
        // empty string, is returned as given.
        return path.startsWith("/") ? srv.base() + path : path;
    }

    private JSONObject pkg(int id) throws Exception {
        for (JSONObject p : list(srv.data.getJSONArray("packages"))) if (p.getInt("id") == id) return p;
        // The throw reaches call, which answers 400.
        throw new IllegalArgumentException("no package " + id);
    }

    private JSONObject genre(JSONObject entry) throws Exception {
        for (JSONObject g : list(srv.data.getJSONArray("genres"))) if (g.getString("id").equals(entry.optString("genre"))) return g;
        throw new IllegalArgumentException("no genre " + entry.optString("genre"));
    }

    private JSONObject series(int id) throws Exception {
        for (JSONObject s : list(srv.data.getJSONArray("series"))) if (s.getInt("id") == id) return s;
        throw new IllegalArgumentException("no series " + id);
    }

    private String icon(Prog p) throws Exception {
        // The icon is chosen by the genre's color, so every broadcast of one genre has the same
        // image.
        return url("/img/" + genre(p.entry).getString("color") + ".png");
    }

    private String token() {
        // Two random longs written in base 36 and joined.
        return Long.toString(Math.abs(srv.random.nextLong()), 36) + Long.toString(Math.abs(srv.random.nextLong()), 36);
    }

    private static Calendar day(long time) {
        // Calendar.getInstance uses the default time zone, so days start at local midnight.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** A time of the day, "HH:mm" or "HH:mm:ss". */
    private static long at(Calendar day, String hhmm) {
        Calendar t = (Calendar) day.clone();
        // Fixed positions: in "20:15:30" the hour is characters 0–1, the minute 3–4 and the
        // seconds from 6 on.
        t.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        t.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        if (hhmm.length() > 5) t.set(Calendar.SECOND, Integer.parseInt(hhmm.substring(6)));
        return t.getTimeInMillis();
    }

    static String date(long time) {
        // Local time with a numeric zone offset such as +0100, the format time() parses back.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(time);
    }

    private static long time(String date) throws Exception {
        // A string not in that format throws ParseException, which call turns into 400.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date).getTime();
    }

    private static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        return array;
    }

    static JSONObject ok() {
        return code(200, "OK");
    }

    static JSONObject code(int code, String status) {
        // put declares a checked JSONException, so it is rethrown unchecked and code() can be used
        // where no throws clause is allowed, as in unregisterDevice.
        try {
            return new JSONObject().put("code", code).put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
