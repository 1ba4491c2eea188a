/*
 * Stand-in backend (see Server): the SOAP endpoint api/?v=045. urn:home answers the home configuration of the app
 * named in the request from the data folder; the activity log operations are stored under target/server-state.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Soap {

    private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<([\\w:.-]+)");

    static void handle(Server server, Server.Request r) throws Exception {
        String envelope = r.text();
        Matcher operation = OPERATION.matcher(envelope);
        if (!operation.find()) {
            fault(r, "no operation in the request");
            return;
        }
        String name = operation.group(1).replaceAll("^urn:", "");
        String request = unescape(element(envelope, "request"));
        if (name.equals("home")) {
            JsonObject app = server.app(unescape(element(request, "app")));
            if (app == null || !Server.str(app, "api_key").equals(unescape(element(request, "key")))) {
                fault(r, "unknown app or key");
                return;
            }
            reply(r, name, toXml(app.getAsJsonObject("home")));
        } else {
            // activity log operations (LogAction, LogModule, ...): every parameter is kept, one line a call
            StringBuilder line = new StringBuilder(name);
            Matcher parameter = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body(envelope));
            while (parameter.find()) line.append('\t').append(parameter.group(1)).append('=').append(unescape(parameter.group(2)));
            Files.write(Server.state.resolve("activity.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(r, name, "<result>ok</result>");
        }
    }

    /** A JSON object as XML elements: one element a key; an array gives one element of the key's name per value. */
    static String toXml(JsonObject object) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonArray values = new JsonArray();
            if (entry.getValue().isJsonArray()) values = entry.getValue().getAsJsonArray(); else values.add(entry.getValue());
            for (JsonElement value : values) {
                if (value.isJsonNull()) continue;
                xml.append('<').append(entry.getKey()).append('>');
                xml.append(value.isJsonObject() ? toXml(value.getAsJsonObject()) : escape(value.getAsString()));
                xml.append("</").append(entry.getKey()).append('>');
            }
        }
        return xml.toString();
    }

    private static void reply(Server.Request r, String operation, String content) throws Exception {
        r.send("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<" + operation + "Response>" + content + "</" + operation + "Response>"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static void fault(Server.Request r, String text) throws Exception {
        r.send(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(text)
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static String body(String envelope) {
        Matcher m = Pattern.compile("(?s)<(?:\\w+:)?Body[^>]*>(.*)</(?:\\w+:)?Body>").matcher(envelope);
        return m.find() ? m.group(1) : "";
    }

    static String element(String xml, String name) {
        Matcher m = Pattern.compile("(?s)<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
