/*
 * Stand-in backend (see Server): the calendar feed content/feeds/calendar.json?start=yyyy-MM-dd&end=yyyy-MM-dd.
 * It answers the events of data/calendar/events.json that fall on the dates asked (both ends included), in order:
 * weekly ones on each of their weekdays, one-off ones the given number of days from today. Timed events carry
 * their zone offset (the server's zone); all-day events are bare dates, which is how the app tells them apart.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Calendar {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    static void register(Server server) {
        server.route("content/feeds/calendar.json", Calendar::feed);
    }

    private static void feed(Server.Request r) throws IOException {
        LocalDate from, to;
        try {
            from = LocalDate.parse(String.valueOf(r.query().get("start")));
            to = LocalDate.parse(String.valueOf(r.query().get("end")));
        } catch (DateTimeParseException e) {
            r.send(400, "text/plain", "start and end must be dates (yyyy-MM-dd)");
            return;
        }
        JsonObject data = JsonParser.parseString(Server.read(Server.data.resolve("calendar/events.json"))).getAsJsonObject();
        LocalDate today = LocalDate.now();
        List<JsonObject> items = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (JsonElement element : data.getAsJsonArray("events")) {
                JsonObject event = element.getAsJsonObject();
                boolean on = event.has("day") ? today.plusDays(event.get("day").getAsInt()).equals(day)
                        : DayOfWeek.valueOf(Server.str(event, "weekly")) == day.getDayOfWeek();
                if (on) items.add(item(event, day));
            }
        }
        items.sort(Comparator.comparing(item -> item.get("start").getAsString()));
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        JsonObject result = new JsonObject();
        result.add("calendars", data.get("calendars"));
        result.add("items", list);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        r.sendJson(reply);
    }

    /** The feed item of an event on one day: its fields, an id of that day, and its start and end. */
    private static JsonObject item(JsonObject event, LocalDate day) {
        JsonObject item = event.deepCopy();
        item.remove("day");
        item.remove("weekly");
        item.addProperty("id", Server.str(event, "id") + "-" + day);
        item.addProperty("start", at(day, Server.str(event, "start")));
        item.addProperty("end", at(day, Server.str(event, "end")));
        return item;
    }

    private static String at(LocalDate day, String time) {
        if (time.isEmpty()) return day.toString();
        return day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).format(TIMESTAMP);
    }
}
