/*
 * Stand-in backend (see Server): end-user profiles, interest tags, campuses and check-ins. Profiles arrive RSA-encrypted
 * (Server.decrypt) with their photos as file parts; what the app sends is kept under target/server-state (users.json,
 * tags.json, checkins.json, the texts "sent" in texts.log, passcode resets in passcode-resets.log, photos in
 * www/api/image/). Each app's tags, campuses and the emails holding a giving passcode are in data/tags.json,
 * data/campuses.json and data/giving.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

class Profile {

    private static final String[] FIELDS = {"first_name", "last_name", "phone", "email", "street_one", "postal_code"};

    static void register(Server server) {
        server.route("api/users/", r -> users(server, r));
        server.route("api/user/", r -> user(server, r));
        server.route("api/tags/", r -> tags(server, r));
        server.route("api/setup/campuses/", r -> r.sendJson(result(list("campuses.json", parts(r)[3]))));
        server.route("api/checkin/", r -> checkin(server, r));
    }

    /** POST api/users/{appId} (create), .../{id}/edit, .../identifier/{deviceId}/delete. */
    private static synchronized void users(Server server, Server.Request r) throws IOException {
        String[] p = parts(r);
        Map<String, String> form = r.form();
        JsonObject sent = server.decrypt(form.get("encrypted_payload"));
        JsonObject users = state("users.json");
        JsonObject user = null;
        if (p.length == 3 && server.app(p[2]) != null) {
            for (String key : new String[]{"first_name", "last_name", "email", "identifier"}) {
                if (Server.str(sent, key).trim().isEmpty()) {
                    r.send(400, "application/json", "{\"error\":\"" + key + " is required\"}");
                    return;
                }
            }
            user = new JsonObject();
            user.addProperty("id", String.valueOf(1001 + users.size()));
            user.addProperty("app_id", p[2]);
            user.addProperty("identifier", Server.str(sent, "identifier"));
            user.addProperty("phone_verified", 0);
            user.add("pictures", new JsonObject());
            users.add(user.get("id").getAsString(), user);
        } else if (p.length == 5 && p[4].equals("edit")) {
            user = find(users, p[2], "id", p[3]);
        } else if (p.length == 6 && p[3].equals("identifier") && p[5].equals("delete")) {
            JsonObject gone = find(users, p[2], "identifier", p[4]);
            if (gone != null) gone.addProperty("deleted", true);
            save("users.json", users);
            r.send(gone == null ? 404 : 200, "application/json", "{\"deleted\":" + (gone != null) + "}");
            return;
        }
        if (user == null) {
            r.send(404, "application/json", "{\"error\":\"no such profile\"}");
            return;
        }
        String oldPhone = Server.str(user, "phone");
        for (String key : FIELDS) {
            if (sent.has(key)) user.addProperty(key, Server.str(sent, key));
        }
        JsonObject pictures = user.getAsJsonObject("pictures");
        picture(pictures, "profile", sent, "profile_photo", form.get("file"), user);
        picture(pictures, "cover", sent, "cover_photo", form.get("file2"), user);
        // a new mobile number is verified through the link of a text message
        String phone = Server.str(user, "phone");
        boolean textSent = !phone.isEmpty() && !phone.equals(oldPhone);
        if (textSent) {
            user.addProperty("phone_verified", 0);
            user.addProperty("verify_code", UUID.randomUUID().toString());
            append("texts.log", "to " + phone + ": touch the link to verify your phone number: https://mobileapp.example/api/user/verify/"
                    + user.get("verify_code").getAsString());
        }
        save("users.json", users);
        r.send("application/json", "{\"id\":\"" + user.get("id").getAsString() + "\",\"text_sent\":" + textSent + "}");
    }

    /** A photo part replaces the stored photo; a false flag removes it. */
    private static void picture(JsonObject pictures, String name, JsonObject sent, String flag, String file, JsonObject user) throws IOException {
        if (file != null) {
            String image = name + "-" + user.get("id").getAsString() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
            Path path = Server.state.resolve("www/api/image/" + image);
            Files.createDirectories(path.getParent());
            Files.write(path, file.getBytes(StandardCharsets.ISO_8859_1));
            pictures.addProperty(name, image);
        } else if (sent.has(flag) && !sent.get(flag).getAsBoolean()) {
            pictures.remove(name);
        }
    }

    /** GET api/user/identifier/{deviceId}?app_id=&api_key=, api/user/reset?app_id=&id=, api/user/verify/{code}. */
    private static synchronized void user(Server server, Server.Request r) throws IOException {
        String[] p = parts(r);
        Map<String, String> query = r.query();
        JsonObject users = state("users.json");
        if (p[2].equals("identifier") && p.length == 4) {
            JsonObject app = server.app(String.valueOf(query.get("app_id")));
            JsonObject user = find(users, String.valueOf(query.get("app_id")), "identifier", p[3]);
            if (app == null || !Server.str(app, "api_key").equals(query.get("api_key")) || user == null) {
                r.send(404, "application/json", "{\"error\":\"no such profile\"}");
                return;
            }
            JsonObject reply = new JsonObject();
            for (String key : new String[]{"id", "first_name", "last_name", "phone", "email", "street_one", "postal_code",
                    "phone_verified", "pictures"}) {
                if (user.has(key)) reply.add(key, user.get(key));
            }
            reply.addProperty("has_passcode", hasPasscode(user));
            JsonObject info = app.has("home") ? app.getAsJsonObject("home").getAsJsonObject("info") : new JsonObject();
            if (Server.str(info, "chatEnabled").equals("1")) reply.addProperty("firebase_token", firebaseToken(user));
            r.sendJson(reply);
        } else if (p[2].equals("reset")) {
            JsonObject user = find(users, String.valueOf(query.get("app_id")), "id", String.valueOf(query.get("id")));
            if (user == null || !hasPasscode(user)) {
                r.send(404, "application/json", "{\"error\":\"no giving passcode\"}");
                return;
            }
            append("passcode-resets.log", user.get("app_id").getAsString() + "\t" + user.get("id").getAsString() + "\t" + Server.str(user, "email"));
            r.send("application/json", "{\"sent\":true}");
        } else if (p[2].equals("verify") && p.length == 4) {
            for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
                JsonObject user = entry.getValue().getAsJsonObject();
                if (Server.str(user, "verify_code").equals(p[3])) {
                    user.remove("verify_code");
                    user.addProperty("phone_verified", 1);
                    save("users.json", users);
                    r.send("text/html", "<html><body><p>Your phone number is verified.</p></body></html>");
                    return;
                }
            }
            r.send(404, "text/html", "<html><body><p>This link is no longer valid.</p></body></html>");
        } else {
            r.send(404, "text/plain", "not found: " + r.path);
        }
    }

    /** GET api/tags/{appId}/{endUserId}/all; POST api/tags/{appId}/{tagId}/user/edit (encrypted assignment). */
    private static synchronized void tags(Server server, Server.Request r) throws Exception {
        String[] p = parts(r);
        JsonObject users = state("users.json");
        JsonObject assigned = state("tags.json");
        if (p.length == 5 && p[4].equals("all") && find(users, p[2], "id", p[3]) != null) {
            JsonArray items = new JsonArray();
            for (JsonElement element : list("tags.json", p[2])) {
                JsonObject tag = element.getAsJsonObject().deepCopy();
                tag.addProperty("is_assigned", mine(assigned, p[2], p[3]).contains(tag.get("id")) ? "1" : "0");
                items.add(tag);
            }
            JsonObject reply = new JsonObject();
            reply.add("items", items);
            r.sendJson(reply);
            return;
        }
        if (p.length == 6 && p[4].equals("user") && p[5].equals("edit")) {
            JsonObject sent = server.decrypt(r.form().get("encrypted_payload"));
            String userId = Server.str(sent, "end_user_id");
            JsonObject tag = null;
            for (JsonElement element : list("tags.json", p[2])) {
                if (Server.str(element.getAsJsonObject(), "id").equals(p[3])) tag = element.getAsJsonObject();
            }
            if (tag == null || find(users, p[2], "id", userId) == null || !Server.str(tag, "is_public").equals("1")) {
                r.send(tag == null ? 404 : 403, "application/json", "{\"error\":\"this tag cannot be changed\"}");
                return;
            }
            JsonArray mine = mine(assigned, p[2], userId);
            mine.remove(tag.get("id"));
            if (sent.has("is_assigned") && sent.get("is_assigned").getAsBoolean()) mine.add(tag.get("id"));
            save("tags.json", assigned);
            r.send("application/json", "{\"tag_id\":\"" + p[3] + "\",\"is_assigned\":\"" + (mine.contains(tag.get("id")) ? 1 : 0) + "\"}");
            return;
        }
        r.send(404, "application/json", "{\"error\":\"no such profile\"}");
    }

    /** POST api/checkin/{appId}: the multipart fields are stored, with the photo if one was sent. */
    private static synchronized void checkin(Server server, Server.Request r) throws IOException {
        String appId = parts(r)[2];
        Map<String, String> form = r.form();
        String campus = form.getOrDefault("campus_id", "");
        boolean knownCampus = campus.isEmpty();
        for (JsonElement element : list("campuses.json", appId)) {
            knownCampus |= Server.str(element.getAsJsonObject(), "id").equals(campus);
        }
        if (server.app(appId) == null || !knownCampus) {
            r.send(400, "application/json", "{\"error\":\"unknown app or campus\"}");
            return;
        }
        JsonObject checkins = state("checkins.json");
        JsonObject checkin = new JsonObject();
        String id = String.valueOf(checkins.size() + 1);
        checkin.addProperty("app_id", appId);
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().equals("file")) checkin.addProperty(field.getKey(), field.getValue());
        }
        if (form.containsKey("file")) {
            Path path = Server.state.resolve("www/api/image/checkin-" + id + ".jpg");
            Files.createDirectories(path.getParent());
            Files.write(path, form.get("file").getBytes(StandardCharsets.ISO_8859_1));
            checkin.addProperty("photo", "checkin-" + id + ".jpg");
        }
        checkins.add(id, checkin);
        save("checkins.json", checkins);
        r.send("application/json", "{\"id\":\"" + id + "\"}");
    }

    /** The path's parts, without the query: "api/tags/1034/5/all" gives [api, tags, 1034, 5, all]. */
    private static String[] parts(Server.Request r) {
        return r.path.replaceAll("\\?.*", "").split("/");
    }

    private static JsonObject result(JsonArray items) {
        JsonObject result = new JsonObject();
        result.add("items", items);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    /** The app's list in a data file ({"appId": [...]}), empty when it has none. */
    private static JsonArray list(String file, String appId) throws IOException {
        JsonObject all = JsonParser.parseString(Server.read(Server.data.resolve(file))).getAsJsonObject();
        return all.has(appId) ? all.getAsJsonArray(appId) : new JsonArray();
    }

    private static JsonArray mine(JsonObject assigned, String appId, String userId) {
        if (!assigned.has(appId + "/" + userId)) assigned.add(appId + "/" + userId, new JsonArray());
        return assigned.getAsJsonArray(appId + "/" + userId);
    }

    /** The app's profile (not deleted) whose key has the value. */
    private static JsonObject find(JsonObject users, String appId, String key, String value) {
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (Server.str(user, "app_id").equals(appId) && Server.str(user, key).equals(value) && !user.has("deleted")) return user;
        }
        return null;
    }

    private static boolean hasPasscode(JsonObject user) throws IOException {
        for (JsonElement email : list("giving.json", user.get("app_id").getAsString())) {
            if (email.getAsString().equalsIgnoreCase(Server.str(user, "email"))) return true;
        }
        return false;
    }

    /** A custom token shaped as a JWT whose "uid" claim is the user's chat id (no real signature here). */
    private static String firebaseToken(JsonObject user) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"uid\":\"user-" + user.get("app_id").getAsString() + "-" + user.get("id").getAsString() + "\"}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
    }

    private static JsonObject state(String file) throws IOException {
        Path path = Server.state.resolve(file);
        return Files.exists(path) ? JsonParser.parseString(Server.read(path)).getAsJsonObject() : new JsonObject();
    }

    private static void save(String file, JsonObject json) throws IOException {
        Files.write(Server.state.resolve(file), Server.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void append(String file, String line) throws IOException {
        Files.write(Server.state.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
