/*
 * Stand-in backend (see Server): push messages. api/push/register and api/push/unregister keep each app's device
 * registrations (the encrypted_payload ServerUtilities posts) in target/server-state/push-<app>.json;
 * api/push/retrieve/{appId}[/{endUserId}] answers the messages the organisation has sent (data/push.json): those to
 * the whole app and those to that end user, whose time has come.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class Push {

    private static final DateTimeFormatter SCHEDULED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Server server) {
        server.route("api/push/register", r -> registration(server, r, true));
        server.route("api/push/unregister", r -> registration(server, r, false));
        server.route("api/push/retrieve/", r -> retrieve(server, r));
    }

    private static synchronized void registration(Server server, Server.Request r, boolean add) throws Exception {
        JsonObject sent = server.decrypt(r.form().get("encrypted_payload"));
        String appId = Server.str(sent, "app_id");
        JsonObject app = server.app(appId);
        String id = Server.str(sent, "registration_id");
        if (app == null || !Server.str(app, "api_key").equals(Server.str(sent, "api_key")) || id.isEmpty()) {
            r.send(403, "application/json", "{\"error\":\"unknown app, key or registration id\"}");
            return;
        }
        Path file = Server.state.resolve("push-" + appId + ".json");
        JsonObject registrations = Files.exists(file) ? JsonParser.parseString(Server.read(file)).getAsJsonObject() : new JsonObject();
        if (add) {
            sent.remove("api_key");
            registrations.add(id, sent);
        } else {
            registrations.remove(id);
        }
        Files.write(file, Server.GSON.toJson(registrations).getBytes(StandardCharsets.UTF_8));
        r.sendJson(registrations.get(id) == null ? new JsonObject() : registrations.get(id));
    }

    private static void retrieve(Server server, Server.Request r) throws Exception {
        String[] ids = r.path.replaceAll("\\?.*", "").substring("api/push/retrieve/".length()).split("/");
        String endUserId = ids.length > 1 ? ids[1] : "";
        if (server.app(ids[0]) == null) {
            r.send(404, "application/json", "{\"error\":\"no such app\"}");
            return;
        }
        JsonElement sent = JsonParser.parseString(Server.read(Server.data.resolve("push.json"))).getAsJsonObject().get(ids[0]);
        if (sent == null) sent = new JsonArray();
        String now = LocalDateTime.now().format(SCHEDULED);
        JsonArray items = new JsonArray();
        for (JsonElement element : sent.getAsJsonArray()) {
            JsonObject message = element.getAsJsonObject().deepCopy();
            String to = Server.str(message, "end_user_id");
            String scheduled = Server.str(message, "scheduled");
            // a message without a time was sent at once; one scheduled later is not sent yet
            if ((to.isEmpty() || to.equals(endUserId)) && scheduled.compareTo(now) <= 0) {
                message.remove("end_user_id");
                items.add(message);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        r.sendJson(reply);
    }
}
