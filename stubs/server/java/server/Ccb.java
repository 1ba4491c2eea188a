/*
 * Stand-in backend (see Server): Church Community Builder. The CCB XML API (ccb/api.php?srv=..., basic auth checked
 * against the username and password of the ccb-* modules whose endpoint is this path), the CCB website forms
 * (ccb/w_password.php, ccb/w_sign_up.php) and the check-in JSON service (checkin/, keyed by app id and api key).
 * Individuals, groups and events come from stubs/server/data/ccb; sign-ups and check-ins are kept under
 * target/server-state/ccb.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Ccb {

    private static final Path DATA = Server.data.resolve("ccb");
    private static final Path SIGNUPS = Server.state.resolve("ccb/signups.json");
    private static final Path CHECKINS = Server.state.resolve("ccb/checkins.json");
    private static final String[][] LOOKUPS = {{"area_list", "areas"}, {"meet_day_list", "days"},
            {"meet_time_list", "times"}, {"group_type_list", "types"}};

    static void register(Server server) {
        server.route("ccb/", Ccb::ccb);
        server.route("checkin/", r -> checkin(server, r));
    }

    private static void ccb(Server.Request r) throws Exception {
        String page = r.path.replaceAll("\\?.*", "").replaceAll("^ccb/+", "");
        if (page.equals("api.php")) {
            // Access is checked against credentials re-read from apps.json on every call, so any
            // ccb module whose endpoint path prefixes the request grants access; the real CCB
            // checks the API users it keeps itself.
            if (!credentials(r.path).contains(String.valueOf(r.exchange.getRequestHeaders().getFirst("Authorization")))) {
                r.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ccb\"");
                r.send(401, "text/plain", "authorization required");
                return;
            }
            Map<String, String> q = r.query();
            r.send("application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ccb_api><response><service>"
                    + esc(q.get("srv")) + "</service>" + service(q) + "</response></ccb_api>");
        } else if (page.equals("w_password.php") || page.equals("w_sign_up.php")) {
            r.send("text/html; charset=UTF-8", "<html><body><h1>Church Community Builder</h1><p>"
                    + form(page, r.form()) + "</p></body></html>");
        } else {
            r.send(404, "text/plain", "not found: " + r.path);
        }
    }

    /** "Basic ..." of every ccb-* module whose endpoint is a path of this request. */
    private static Set<String> credentials(String path) throws Exception {
        Set<String> found = new HashSet<>();
        for (JsonElement app : JsonParser.parseString(Server.read(Server.data.resolve("apps.json"))).getAsJsonArray()) {
            JsonObject home = app.getAsJsonObject().getAsJsonObject("home");
            if (home == null) continue;
            for (JsonElement m : home.getAsJsonObject("modules").getAsJsonArray("item")) {
                if (!Server.str(m.getAsJsonObject(), "moduleType").startsWith("ccb-")) continue;
                Map<String, String> d = new java.util.HashMap<>();
                for (JsonElement detail : m.getAsJsonObject().getAsJsonObject("moduleDetails").getAsJsonArray("item")) {
                    d.put(Server.str(detail.getAsJsonObject(), "detailType"),
                            detail.getAsJsonObject().getAsJsonObject("detailValues").getAsJsonArray("item").get(0).getAsString());
                }
                String base = String.valueOf(d.get("endpoint")).replaceAll("^https?://[^/]+/", "").replaceAll("/+$", "");
                if (path.startsWith(base + "/")) {
                    found.add("Basic " + Base64.getEncoder().encodeToString((d.get("username") + ":" + d.get("password"))
                            .getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        return found;
    }

    private static String service(Map<String, String> q) throws Exception {
        String srv = String.valueOf(q.get("srv"));
        for (String[] lookup : LOOKUPS) {
            if (srv.equals(lookup[0])) {
                StringBuilder items = new StringBuilder();
                for (JsonElement e : groups().getAsJsonArray(lookup[1])) {
                    items.append("<item><item_id>").append(id(e)).append("</item_id><name>")
                            .append(esc(Server.str(e.getAsJsonObject(), "name"))).append("</name></item>");
                }
                return items(groups().getAsJsonArray(lookup[1]).size(), items);
            }
        }
        switch (srv) {
            case "public_calendar_listing": return calendar(q.get("date_start"), q.get("date_end"));
            case "group_search": return groupSearch(q);
            case "individual_search": return individuals(null, q.get("email"), null);
            case "individual_profile_from_login_password": return individuals(q.get("login"), null, q.get("password"));
            default: return error("001", "Service", "Invalid service: " + srv);
        }
    }

    /** The events of the days asked (both ends included) within the months around today that the data covers. */
    private static String calendar(String start, String end) throws Exception {
        LocalDate from, to;
        try {
            from = LocalDate.parse(start);
            to = LocalDate.parse(end);
        } catch (Exception e) {
            return error("002", "Invalid Parameter", "date_start and date_end must be dates (YYYY-MM-DD)");
        }
        JsonObject data = JsonParser.parseString(Server.read(DATA.resolve("events.json"))).getAsJsonObject();
        int months = data.get("months_around_today").getAsInt();
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(months);
        LocalDate last = LocalDate.now().withDayOfMonth(1).plusMonths(months + 1).minusDays(1);
        StringBuilder items = new StringBuilder();
        int count = 0;
        // The data only covers a window from the first day of the month months_around_today before
        // the current one to the last day of the month the same count after; for example, with 1
        // it runs from the first of last month to the end of next month. Days asked for outside
        // that window give no items, unlike a real calendar's stored events.
        for (LocalDate day = from.isBefore(first) ? first : from; !day.isAfter(to) && !day.isAfter(last); day = day.plusDays(1)) {
            JsonPrimitive weekday = new JsonPrimitive(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US));
            List<String[]> occurrences = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("events")) {
                if (!e.getAsJsonObject().getAsJsonArray("weekdays").contains(weekday)) continue;
                for (JsonElement t : e.getAsJsonObject().getAsJsonArray("times")) {
                    String begin = t.getAsJsonArray().get(0).getAsString();
                    occurrences.add(new String[]{begin, event(day, e.getAsJsonObject(), begin, t.getAsJsonArray().get(1).getAsString())});
                }
            }
            occurrences.sort((a, b) -> a[0].compareTo(b[0]));
            for (String[] o : occurrences) items.append(o[1]);
            count += occurrences.size();
        }
        return items(count, items);
    }

    private static String event(LocalDate day, JsonObject ev, String start, String end) {
        return "<item><date>" + day + "</date><event_name ccb_id=\"" + esc(Server.str(ev, "ccb_id")) + "\">"
                + esc(Server.str(ev, "name")) + "</event_name>" + el("event_description", ev, "description")
                + "<start_time>" + start + "</start_time><end_time>" + end + "</end_time>"
                + el("event_type", ev, "type") + el("location", ev, "location") + el("group_name", ev, "group")
                + el("group_type", ev, "group_type") + el("grouping_name", ev, "grouping") + el("leader_name", ev, "leader")
                + el("leader_phone", ev, "leader_phone") + el("leader_email", ev, "leader_email") + "</item>";
    }

    /** The groups matching every criterion given (0 or none: any); an id no list knows is an error. */
    private static String groupSearch(Map<String, String> q) throws Exception {
        JsonObject data = groups();
        String[][] criteria = {{"area_id", "area", "areas"}, {"meet_day_id", "day", "days"}, {"meet_time_id", "time", "times"},
                {"type_id", "type", "types"}};
        for (String[] c : criteria) {
            String wanted = q.getOrDefault(c[0], "0");
            if (!wanted.equals("0") && name(data, c[2], wanted) == null) {
                return error("002", "Invalid Parameter", "No such " + c[0] + ": " + wanted);
            }
        }
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            boolean match = true;
            for (String[] c : criteria) {
                String wanted = q.getOrDefault(c[0], "0");
                match &= wanted.equals("0") || wanted.equals(Server.str(g, c[1]));
            }
            if (!match) continue;
            count++;
            items.append("<item><item_id>").append(id(g)).append("</item_id>").append(el("name", g, "name"))
                    .append(el("grouping_name", g, "grouping"))
                    .append("<area_name>").append(esc(name(data, "areas", Server.str(g, "area")))).append("</area_name>")
                    .append("<meet_day_name>").append(esc(name(data, "days", Server.str(g, "day")))).append("</meet_day_name>")
                    .append("<meet_time_name>").append(esc(name(data, "times", Server.str(g, "time")))).append("</meet_time_name>")
                    .append("<group_type_name>").append(esc(name(data, "types", Server.str(g, "type")))).append("</group_type_name>")
                    .append(el("owner_name", g, "owner")).append(el("owner_email_primary", g, "owner_email"))
                    .append(el("description", g, "description")).append("</item>");
        }
        return items(count, items);
    }

    /** The individuals (of the data and those signed up) with this login or e-mail and, when given, password. */
    private static String individuals(String login, String email, String password) throws Exception {
        StringBuilder found = new StringBuilder();
        int count = 0;
        for (JsonElement e : people()) {
            JsonObject p = e.getAsJsonObject();
            // People added by the sign-up form get no password field, so they never match a login
            // here. The real site instead lets them set a login through the e-mail it sends.
            boolean match = email != null ? Server.str(p, "email").equalsIgnoreCase(email)
                    : login != null && (login.equalsIgnoreCase(Server.str(p, "login")) || login.equalsIgnoreCase(Server.str(p, "email")))
                    && !Server.str(p, "password").isEmpty() && Server.str(p, "password").equals(password);
            if (!match) continue;
            count++;
            found.append("<individual id=\"").append(id(p)).append("\">").append(el("first_name", p, "first_name"))
                    .append(el("last_name", p, "last_name"))
                    .append("<full_name>").append(esc(Server.str(p, "first_name") + " " + Server.str(p, "last_name"))).append("</full_name>")
                    .append(el("email", p, "email")).append(el("active", p, "active")).append("</individual>");
        }
        return "<individuals count=\"" + count + "\">" + found + "</individuals>";
    }

    /** The website forms: a password reset for a known e-mail, or a sign-up that adds the person. */
    private static String form(String page, Map<String, String> f) throws Exception {
        String email = f.getOrDefault("section_row[email_primary]", "").trim();
        boolean known = false;
        for (JsonElement p : people()) known |= !email.isEmpty() && Server.str(p.getAsJsonObject(), "email").equalsIgnoreCase(email);
        if (page.equals("w_password.php")) {
            // Only this message is returned: no reset mail is sent, unlike on the real site.
            return known ? "A password reset email has been sent to " + esc(email) + "."
                    : "We could not find a matching email address or login.";
        }
        String first = f.getOrDefault("section_row[name_first]", ""), lastName = f.getOrDefault("section_row[name_last]", "");
        if (known || first.isEmpty() || lastName.isEmpty() || !email.contains("@")) {
            return known ? "An account with this email address already exists." : "Please fill in every field.";
        }
        synchronized (Ccb.class) {
            JsonArray signups = stored(SIGNUPS);
            JsonObject person = new JsonObject();
            // Ids are 9000 plus the number of earlier sign-ups, for example 9000 for the first and
            // 9001 for the second. The stub assigns these, not CCB.
            person.addProperty("id", String.valueOf(9000 + signups.size()));
            person.addProperty("first_name", first);
            person.addProperty("last_name", lastName);
            person.addProperty("email", email);
            person.addProperty("phone", f.getOrDefault("section_row[phone_contact]", ""));
            person.addProperty("active", "true");
            signups.add(person);
            store(SIGNUPS, signups);
        }
        // No e-mail is sent, although the message says one was.
        return "Welcome to Church Community Builder, " + esc(first) + "! Check your email to finish setting up your login.";
    }

    /** The check-in service: list by e-mail, one by id, add (201), remove (200); each call names its app and key. */
    private static void checkin(Server server, Server.Request r) throws Exception {
        Map<String, String> q = r.method.equals("POST") ? r.form() : r.query();
        JsonObject app = server.app(String.valueOf(q.get("app_id")));
        if (app == null || !Server.str(app, "api_key").equals(q.get("api_key"))) {
            r.send(401, "application/json", "{\"errors\":[\"unknown app_id or api_key\"]}");
            return;
        }
        String id = r.path.replaceAll("\\?.*", "").replaceAll("^checkin/*", "");
        synchronized (Ccb.class) {
            JsonArray all = stored(CHECKINS);
            JsonArray mine = new JsonArray();
            JsonObject one = null;
            for (JsonElement c : all) {
                if (!Server.str(c.getAsJsonObject(), "app_id").equals(q.get("app_id"))) continue;
                if (Server.str(c.getAsJsonObject(), "email").equalsIgnoreCase(String.valueOf(q.get("email")))) mine.add(c);
                if (id(c).equals(id)) one = c.getAsJsonObject();
            }
            if (r.method.equals("POST")) {
                JsonObject c = new JsonObject();
                for (String key : new String[]{"app_id", "event_name", "email", "name", "count_adult", "count_child",
                        "event_id_ccb", "comments", "event_timestamp"}) {
                    c.addProperty(key, q.getOrDefault(key, ""));
                }
                if (Server.str(c, "email").isEmpty() || Server.str(c, "event_name").isEmpty() || Server.str(c, "name").isEmpty()) {
                    r.send(400, "application/json", "{\"errors\":[\"name, email and event_name are required\"]}");
                    return;
                }
                int next = 1;
                for (JsonElement old : all) next = Math.max(next, Integer.parseInt(id(old)) + 1);
                c.addProperty("id", String.valueOf(next));
                c.addProperty("created", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                all.add(c);
                store(CHECKINS, all);
                r.send(201, "application/json", Server.GSON.toJson(c));
            } else if (id.isEmpty() && r.method.equals("GET")) {
                r.sendJson(mine);
            } else if (one == null) {
                r.send(404, "application/json", "{\"errors\":[\"no such check-in\"]}");
            } else if (r.method.equals("DELETE")) {
                all.remove(one);
                store(CHECKINS, all);
                r.send(200, "application/json", "{\"deleted\":\"" + id + "\"}");
            } else {
                JsonObject reply = new JsonObject();
                reply.add("errors", new JsonArray());
                JsonArray list = new JsonArray();
                list.add(one);
                reply.add("list", list);
                r.sendJson(reply);
            }
        }
    }

    private static JsonObject groups() throws Exception {
        return JsonParser.parseString(Server.read(DATA.resolve("groups.json"))).getAsJsonObject();
    }

    private static JsonArray people() throws Exception {
        JsonArray all = JsonParser.parseString(Server.read(DATA.resolve("individuals.json"))).getAsJsonArray();
        synchronized (Ccb.class) {
            all.addAll(stored(SIGNUPS));
        }
        return all;
    }

    private static String name(JsonObject data, String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) if (id(e).equals(id)) return Server.str(e.getAsJsonObject(), "name");
        return null;
    }

    private static String id(JsonElement e) {
        return Server.str(e.getAsJsonObject(), "id");
    }

    private static JsonArray stored(Path file) throws Exception {
        return Files.exists(file) ? JsonParser.parseString(Server.read(file)).getAsJsonArray() : new JsonArray();
    }

    private static void store(Path file, JsonArray values) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, Server.GSON.toJson(values).getBytes(StandardCharsets.UTF_8));
    }

    private static String items(int count, CharSequence items) {
        return "<items count=\"" + count + "\">" + items + "</items>";
    }

    private static String el(String element, JsonObject from, String key) {
        return "<" + element + ">" + esc(Server.str(from, key)) + "</" + element + ">";
    }

    private static String error(String number, String type, String text) {
        return "<errors><error number=\"" + number + "\" type=\"" + type + "\">" + esc(text) + "</error></errors>";
    }

    private static String esc(String text) {
        return Soap.escape(String.valueOf(text));
    }
}
