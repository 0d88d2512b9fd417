// Stand-in for the taxi service's local API and site API over HTTP (tests and the start only), on the shared
// HttpServer of StandInServers: find-address-by-gps, get_route, order history 1.0 and 2.0, the map's
// cars and parkings, car info and stats, feedback and the geocoder. Answers come from the socket stand-in's state
// (address book, fleet, closed orders) and what the client sent. (get-taxis is AuthStandIn's, with the socket's port.)
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static stubs.SocketStandIn.obj;

public final class LocalApiStandIn {
    /** Feedback received (the form's fields), oldest first. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    private final SocketStandIn socket;

    private LocalApiStandIn(SocketStandIn socket) {
        this.socket = socket;
    }

    public static LocalApiStandIn register(HttpServer http, SocketStandIn socket) {
        LocalApiStandIn api = new LocalApiStandIn(socket);
        api.on(http, "/est-taxi/find-address-by-gps/1.0/", api::addressesByGps);
        api.on(http, "/get_route", api::route);
        api.on(http, "/mobile/passangers/get-user-history/1.0/", api::history);
        api.on(http, "/mobile/passangers/get-user-history/2.0/", api::history);
        api.on(http, "/maps/city/", q -> api.city());
        api.on(http, "/drivers/info/", q -> obj("CARS", api.cars(q.get("_tail"))));
        api.on(http, "/drivers/stat/", api::carStats);
        api.on(http, "/maps/geocoder/", api::geocode);
        http.createContext("/feedback/", ex -> api.send(ex, 200, api.feedback(query(ex))));
        return api;
    }

    private void on(HttpServer http, String path, Function<Map<String, String>, JsonObject> answer) {
        http.createContext(path, ex -> {
            Map<String, String> q = query(ex);
            q.put("_tail", decode(ex.getRequestURI().getRawPath().substring(path.length()).replaceAll("/+$", "")));
            q.put("_body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) q.put("_bearer", auth.replaceFirst("^Bearer ?", ""));
            JsonObject json = answer.apply(q);
            send(ex, json.has("_status") ? json.remove("_status").getAsInt() : 200, json.toString());
        });
    }

    private JsonObject addressesByGps(Map<String, String> q) {
        JsonObject here = obj("lat", dbl(q, "latitude"), "long", dbl(q, "longitude"));
        if (here.size() < 2) return result(1, "latitude and longitude are required");
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject h : socket.addresses(5)) {
            if (SocketStandIn.meters(h, here, "lat", "long") <= (dbl(q, "radius") != null ? dbl(q, "radius") : 100)) near.add(h);
        }
        near.sort((a, b) -> Double.compare(SocketStandIn.meters(a, here, "lat", "long"), SocketStandIn.meters(b, here, "lat", "long")));
        JsonArray list = new JsonArray();
        for (JsonObject h : near) {
            list.add(obj("ID_ADDRESS", h.get("id"), "ID_CITY", socket.cityId, "ID_SETTLEMENT", socket.settlementId, "ID_MAIN_SETTLEMENT", socket.settlementId,
                    "ID_STREET", h.get("street-id"), "CITY_NAME", socket.cityName, "CITY_SOCR", "c.", "STREET_NAME", h.get("street"), "STREET_SOCR", "st.",
                    "HOUSE", h.get("house"), "LOC_LATITUDE", h.get("lat"), "LOC_LONGITUDE", h.get("long")));
        }
        JsonObject answer = result(0, null);
        answer.add("house-addresses", list);
        return answer;
    }

    /** A route through the posted points ({"coords":[{la,lo}]}) along a grid of streets: north-south, then east-west. */
    private JsonObject route(Map<String, String> q) {
        JsonArray points;
        try {
            points = JsonParser.parseString(q.get("_body")).getAsJsonObject().getAsJsonArray("coords");
        } catch (RuntimeException e) {
            points = null;
        }
        if (points == null || points.size() < 2) return new JsonObject();
        JsonArray coords = new JsonArray();
        coords.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            JsonObject a = points.get(i - 1).getAsJsonObject(), b = points.get(i).getAsJsonObject();
            coords.add(obj("la", b.get("la"), "lo", a.get("lo")));
            coords.add(b);
        }
        return obj("coords", coords);
    }

    private JsonObject history(Map<String, String> q) {
        Set<String> ids = new HashSet<>();
        for (String k : new String[]{"deviceUid", "phone", "_bearer"}) if (q.get(k) != null && !q.get(k).isEmpty()) ids.add(q.get(k));
        if (q.containsKey("phone") && !q.containsKey("_bearer")) return obj("_status", 401, "result", obj("result-state", 1, "error-text", "Unauthorized"));
        if (ids.isEmpty()) return result(1, "The passenger is not named");
        List<JsonObject> all = socket.history(ids);
        int from = (int) Math.min(Math.max(0, num(q, "offset")), all.size());
        int limit = num(q, "limit") < 0 ? all.size() : (int) num(q, "limit");
        JsonObject answer = result(0, null);
        JsonArray items = new JsonArray();
        all.subList(from, Math.min(all.size(), from + limit)).forEach(items::add);
        answer.add("items", items);
        return answer;
    }

    /** The fleet, or the cars with a number. */
    private JsonArray cars(String number) {
        JsonArray list = new JsonArray();
        for (JsonObject car : socket.cars()) if (number == null || car.get("car_number").getAsString().equalsIgnoreCase(number)) list.add(car);
        return list;
    }

    /** The fleet and the book's places as parkings: a free car standing at a place (within 100 m) is in its parking, not on the map. */
    private JsonObject city() {
        List<JsonObject> places = socket.addresses(2);
        List<JsonArray> parked = new ArrayList<>();
        JsonArray cars = new JsonArray(), parkings = new JsonArray();
        for (JsonObject place : places) parked.add(new JsonArray());
        for (JsonObject car : socket.cars()) {
            int at = -1;
            for (int i = 0; i < places.size(); i++) {
                if (car.get("id_status").getAsInt() == 3 && SocketStandIn.meters(car, places.get(i), "lat", "lon", "lat", "long") < 100) at = i;
            }
            (at < 0 ? cars : parked.get(at)).add(car);
        }
        for (int i = 0; i < places.size(); i++) {
            JsonObject place = places.get(i);
            parkings.add(obj("id_area", place.get("id"), "area_name", place.get("name"), "cars", parked.get(i), "lat", place.get("lat"), "lon", place.get("long"), "alt", 0));
        }
        return obj("CARS", cars, "PARKINGS", parkings);
    }

    private JsonObject carStats(Map<String, String> q) {
        JsonObject here = obj("lat", dbl(q, "lat"), "lon", dbl(q, "lon"));
        int free = 0, near = 0;
        List<JsonObject> cars = socket.cars();
        for (JsonObject car : cars) {
            if (car.get("id_status").getAsInt() != 3) continue;
            free++;
            if (here.size() == 2 && SocketStandIn.meters(car, here, "lat", "lon") < 3000) near++;
        }
        return obj("LAT", here.get("lat"), "LON", here.get("lon"), "ONLINE", cars.size(), "FREE", free, "NEAR", near);
    }

    private JsonObject geocode(Map<String, String> q) {
        String[] lonLat = q.getOrDefault("geocode", "").split(",");
        JsonObject here = lonLat.length == 2 ? obj("lat", number(lonLat[1]), "long", number(lonLat[0])) : new JsonObject();
        JsonObject best = null;
        for (JsonObject h : here.size() == 2 ? socket.addresses(5) : List.<JsonObject>of()) {
            if (best == null || SocketStandIn.meters(h, here, "lat", "long") < SocketStandIn.meters(best, here, "lat", "long")) best = h;
        }
        if (best == null || SocketStandIn.meters(best, here, "lat", "long") > 50000) return obj("_status", 404, "RESULT", "NOT_FOUND");
        return obj("RESULT", "OK", "ITEM", obj("COUNTRY_ORA_ID", socket.countryId, "CITY_ID", socket.cityId, "CITY_NAME", socket.cityName,
                "STREET_NAME", best.get("street"), "HOUSE", best.get("house"), "LAT", best.get("lat"), "LON", best.get("long")));
    }

    private String feedback(Map<String, String> q) {
        if (!"send".equals(q.get("action"))) return "error: unknown action";
        if (q.getOrDefault("message", "").trim().isEmpty()) return "error: the message is empty";
        feedback.add(q);
        return "ok";
    }

    // ---- helpers ----

    private static JsonObject result(int state, String error) {
        return obj("result", obj("result-state", state, "error-text", error));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A number the client sent, or null; the client may append "null" to the last one (a null query). */
    private static Double dbl(Map<String, String> q, String key) {
        return number(q.get(key));
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.trim().replaceFirst("null$", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long num(Map<String, String> q, String key) {
        Double v = dbl(q, key);
        return v == null ? -1 : v.longValue();
    }

    private void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
