// Stand-in for the taxi service's socket server (tests and the start only): the 7-byte header protocol of
// shared/PROTOCOL.md §2 on 127.0.0.1, a free port. It keeps the passengers' orders and accounts, a small fleet of cars
// and an address book of its own, and answers each command with a cmd-result echoing cmd-name and _CID_. Orders move on
// only when a test calls advance(id) (no timers); every change is pushed to the passenger's sessions.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class SocketStandIn {
    /** The statuses advance() moves an order through: searching, car going, car here, car waiting, in progress; then DONE. */
    public static final int[] STATUSES = {1, 4, 3, 7, 8};
    public static final int DONE = 100, CANCELED = 99;
    static final Gson GSON = new Gson();

    // address book: street id, name, first house lat/lon, step per house lat/lon, houses
    private static final Object[][] STREETS = {
            {11L, "Lenina street", 55.7500, 37.6100, 0.0009, 0.0004, 40},
            {12L, "Sadovaya street", 55.7560, 37.6000, -0.0003, 0.0012, 30},
            {13L, "Mira avenue", 55.7420, 37.6300, 0.0011, -0.0002, 50},
            {14L, "Panfilova street", 55.9900, 37.2100, 0.0005, 0.0003, 20}};
    // settlements of the city: id, name, the id of its one street (found only inside the settlement)
    private static final Object[][] SETTLEMENTS = {{2L, "Zelenograd", 14L}};
    // places: id, name, address class (21 airports, 3 stations: the address search's plane and train buttons), street id, house
    private static final Object[][] PLACES = {
            {901L, "Central station", 3, 11L, 12}, {902L, "Airport", 21, 13L, 48}, {903L, "City hospital", 9, 12L, 7}};
    private static final Object[][] LEVELS = { // id, name, is-default, prepay, prepaid km, cost per km
            {1L, "Economy", 1, 100, 2, 20}, {2L, "Comfort", 0, 150, 2, 30}};
    private static final Object[][] SERVICES = {{"SERVICE_CHILD_SEAT", 50}, {"SERVICE_ANIMAL", 70}, {"SERVICE_ADDITIONAL_ADDRESS", 30}};

    public final int port;
    /** The address book's city (the last login's), country and name. */
    public volatile long cityId = 1, settlementId = 1, countryId = 643;
    public volatile String cityName = "Moscow";
    /** Access token to phone number, for the session parameters and the history; the auth stand-in may set it. */
    public volatile Function<String, String> phoneOfToken = token -> null;
    /** Every command text received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** The last command of that name received, or null. */
    public String lastReceived(String name) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).startsWith("{\"" + name + "\"")) return received.get(i);
            }
        }
        return null;
    }

    private volatile ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<Long, JsonObject> book = new LinkedHashMap<>(); // address id -> psgr-addr (houses, places)
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, JsonObject> costs = new HashMap<>();
    private final List<JsonObject> cars = new ArrayList<>();
    private final Map<String, Long> defaultTaxi = new HashMap<>();
    private final Map<String, List<JsonObject>> referrals = new HashMap<>();
    private final Set<Long> readUsages = new HashSet<>();
    private final Map<String, JsonArray> accounts = new HashMap<>(); // a person's (phone, or access token) accounts, opened at the first psgr-init
    private long nextOrder = 1001, nextCost = 1, nextAccount = 301;

    private static final class Session {
        final Socket socket;
        String who, phone;
        long taxiId;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int type, int flags, String text) throws IOException {
            byte[] p = text.getBytes(StandardCharsets.UTF_8);
            byte[] h = {(byte) type, 0, (byte) flags, (byte) (p.length >>> 24), (byte) (p.length >>> 16), (byte) (p.length >>> 8), (byte) p.length};
            OutputStream out = socket.getOutputStream();
            out.write(h);
            out.write(p);
            out.flush();
        }
    }

    private static final class Order {
        long id, start, finish;
        String who, phone, from, to;
        JsonObject json, car, cost;
    }

    public SocketStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        for (Object[] s : STREETS) {
            for (int n = 1; n <= (Integer) s[6]; n++) {
                book.put((Long) s[0] * 1000 + n, obj("t", 5, "id", (Long) s[0] * 1000 + n, "street-id", s[0], "street", s[1], "house", "" + n,
                        "name", s[1] + " " + n, "lat", round((Double) s[2] + n * (Double) s[4], 6), "long", round((Double) s[3] + n * (Double) s[5], 6), "show-addr", 0));
            }
        }
        for (Object[] p : PLACES) {
            JsonObject house = book.get((Long) p[3] * 1000 + (Integer) p[4]).deepCopy();
            house.addProperty("t", 2);
            house.addProperty("id", (Long) p[0]);
            house.addProperty("name", (String) p[1]);
            house.addProperty("class", (Integer) p[2]);
            house.addProperty("show-addr", 1);
            book.put((Long) p[0], house);
        }
        String[][] fleet = {{"Lada Vesta", "A123BC", "white", "Ivan"}, {"Kia Rio", "B456CD", "black", "Pyotr"},
                {"Skoda Octavia", "C789EF", "grey", "Anna"}, {"Hyundai Solaris", "E012HK", "blue", "Oleg"}};
        for (int i = 0; i < fleet.length; i++) {
            JsonObject house = book.get(new long[]{11005, 12010, 13020, 11030}[i]);
            cars.add(obj("id_car", 501 + i, "car_name", fleet[i][0], "car_number", fleet[i][1], "car_color", fleet[i][2], "car_large", "",
                    "driver_name", fleet[i][3], "driver_phone", "+7900000000" + i, "organization_name", "Taxi", "id_status", 3,
                    "status", "free", "lat", house.get("lat"), "lon", house.get("long")));
        }
        Thread t = new Thread(this::accept, "socket-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(new Session(socket)), "socket-stand-in-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session s) {
        sessions.add(s);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.socket.getInputStream()))) {
            byte[] h = new byte[7];
            while (true) {
                in.readFully(h);
                byte[] p = new byte[((h[3] & 0xFF) << 24) | ((h[4] & 0xFF) << 16) | ((h[5] & 0xFF) << 8) | (h[6] & 0xFF)];
                in.readFully(p);
                if (h[0] == 100) {
                    s.send(101, h[2], "");
                } else if (h[0] == 10 && p.length > 0) { // a command; types 20 and 101 are the client's acks
                    s.send(20, h[2], handle(s, new String(p, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            // connection closed
        } catch (RuntimeException e) {
            e.printStackTrace(); // a command the stand-in can't read: drop the connection, visibly
        } finally {
            sessions.remove(s);
            close(s.socket);
        }
    }

    public void stop() {
        close(server);
        dropConnections();
    }

    /** Listens again on the same port after stop(), with the orders, fleet and address book it had. */
    public void listen() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "socket-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Closes every client connection (the client sees a lost connection). */
    public void dropConnections() {
        for (Session s : sessions) close(s.socket);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    // ---- commands ----

    synchronized String handle(Session s, String text) {
        received.add(text);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        String name = root.keySet().iterator().next();
        JsonObject r = root.getAsJsonObject(name);
        List<String> docs = new ArrayList<>();
        if (name.equals("psgr-init") || name.equals("psgr-login")) return login(s, name, r);
        String err = s.who == null ? "Not logged in" : null;
        if (err == null) try {
            switch (name) {
                case "psgr-get-referrals":
                    List<JsonObject> refs = referrals.getOrDefault(s.who, List.of());
                    docs.add(doc("person-referrals", obj("client", referralsOf(refs, false), "driver", referralsOf(refs, true))));
                    break;
                case "psgr-get-unread-refcode-usage":
                    for (JsonObject ref : referrals.getOrDefault(s.who, List.of())) {
                        if (readUsages.contains(ref.get("person-id").getAsLong())) continue;
                        docs.add(doc("unread-refcode-usage", obj("refcode-id", ref.get("person-id"), "refcode", refcode(s.who),
                                "person-name", ref.get("first-name"), "parent-person-id", num(r, "person-id", 0), "use-dt", ref.get("registration-date"),
                                "welcome-bonus", 100, "welcome-bonus-currency", "RUB", "is-success", 1)));
                    }
                    break;
                case "psgr-cmd-read-refcode-usage":
                    long usage = num(r, "refcode-id", -1);
                    boolean known = referrals.getOrDefault(s.who, List.of()).stream().anyMatch(x -> x.get("person-id").getAsLong() == usage);
                    err = known ? null : "Unknown refcode usage";
                    if (known) readUsages.add(usage);
                    break;
                case "psgr-find-address":
                    err = findAddress(r, docs);
                    break;
                case "find-address-houses":
                    err = findHouses(r, docs);
                    break;
                case "psgr-cmd-get-addresses-by-class":
                    Set<Integer> classes = new HashSet<>();
                    r.getAsJsonArray("address-class-id").forEach(c -> classes.add(c.getAsInt()));
                    for (JsonObject a : book.values()) {
                        if (a.has("class") && classes.contains(a.get("class").getAsInt())) {
                            docs.add(doc("quick-address", obj("quick-address-id", a.get("id"), "quick-address-name", a.get("name"), "quick-address-type-id",
                                    a.get("class"), "street-id", a.get("street-id"), "street-name", a.get("street"), "house", a.get("house"),
                                    "latitude", a.get("lat"), "longitude", a.get("long"))));
                        }
                    }
                    break;
                case "psgr-calc-cost":
                    JsonObject cost = calcCost(r);
                    if (cost.has("err")) err = cost.get("err").getAsString();
                    else docs.add(doc("psgr-calc-cost-result", cost));
                    break;
                case "psgr-take-order":
                    err = takeOrder(s, r);
                    break;
                case "psgr-cancel-order":
                    err = change(s, num(r, "id", -1), "8 100", CANCELED, "The order can't be canceled now");
                    break;
                case "psgr-reset-for-sale":
                    err = change(s, num(r, "order-id", -1), "1 3 7 8 11 12 13 14", 1, "The order can't be reset for sale now");
                    break;
                case "psgr-driver-arrive-call":
                    err = change(s, num(r, "order-id", -1), "1 2 4 6 7 8 11 12 13 14 15", 7, "The car is not here");
                    break;
                case "psgr-set-order-idle-time": // the passenger waits on: the search gets another 10 minutes (tt)
                    Order idle = orders.get(num(r, "order-id", -1));
                    if (idle != null && idle.who.equals(s.who) && idle.finish == 0 && " 1 11 12 13 14 ".contains(" " + idle.json.get("s").getAsInt() + " ")) {
                        idle.json.addProperty("tt", System.currentTimeMillis() + 600000);
                    }
                    err = change(s, num(r, "order-id", -1), "2 3 4 6 7 8 15", 1, "The order is not searching for a car");
                    break;
                case "psgr-set-default-taxi":
                    err = num(r, "taxi-id", -1) <= 0 ? "Unknown taxi" : null;
                    if (err == null) defaultTaxi.put(s.who, num(r, "taxi-id", -1));
                    break;
                default:
                    err = "Unknown command " + name;
            }
        } catch (RuntimeException e) {
            err = "Bad " + name + ": " + e;
        }
        JsonObject result = obj("cmd-name", name, "_CID_", r.get("_CID_"), "ok", err == null ? 1 : 0, "err", err);
        docs.add(doc("cmd-result", result));
        return String.join("\n", docs);
    }

    private String login(Session s, String name, JsonObject r) {
        String who = str(r, name.equals("psgr-init") ? "access-token" : "device-id");
        if (who == null || who.isEmpty()) {
            return doc("cmd-result", obj("cmd-name", name, "ok", 0, "err-code", 1, "err", "No " + (name.equals("psgr-init") ? "access token" : "device id")));
        }
        s.who = who;
        s.phone = name.equals("psgr-init") ? phoneOfToken.apply(who) : null;
        s.taxiId = num(r, "taxi-id", -1);
        cityId = num(r, "city-id", cityId);
        settlementId = num(r, "settlement-id", settlementId);
        List<String> docs = new ArrayList<>();
        docs.add(doc("cmd-result", obj("cmd-name", name, "ok", 1, "state", 0)));
        JsonArray own = name.equals("psgr-init") ? accounts.computeIfAbsent(s.phone != null ? s.phone : who, k -> arr(obj("account-id", nextAccount++, "currency", "RUB",
                "driver-account-open-dt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "saldo", 0, "is-current", 1))) : null;
        docs.add(doc("psgr-session-param", obj("dt", System.currentTimeMillis(), "tzo", TimeZone.getDefault().getOffset(System.currentTimeMillis()),
                "balance-value", 0, "balance-update", own, "car-class-default", 1, "double-tariff", 0, "tariff-2-0", 1, "phone-number", s.phone)));
        JsonArray props = new JsonArray(); // the additional services' names, for the tariffs (service levels) below
        for (Object[] x : SERVICES) props.add(obj("acronym", x[0], "name", ((String) x[0]).substring(8).replace('_', ' ').toLowerCase(), "desc", "", "is-auto", 0, "is-multiple", 0));
        docs.add(doc("psgr-add-service-properties", obj("add-service-properties", props)));
        for (Object[] l : LEVELS) docs.add(doc("psgr-service-level", level(l)));
        docs.add(doc("psgr-json-currencies", obj("currencies", arr(obj("currency-id", 643, "currency", "RUB", "currency-full-name", "Russian rouble",
                "currency-name", "rouble", "currency-min-name", "kopeck", "currency-short-name", "rub.", "currency-sign", "rub", "currency-display-format", 1)))));
        JsonObject center = book.get(11020L);
        docs.add(doc("psgr-zero-config", obj("refcode", refcode(who), "invite-text", "Ride with us, code " + refcode(who),
                "invite-url", "http://127.0.0.1/invite/" + refcode(who), "car-classes", arr(obj("car-class-id", 1, "name", "Any")),
                "city-center", obj("la", center.get("lat"), "lo", center.get("long")))));
        for (Order o : orders.values()) {
            if (o.who.equals(who) && o.finish == 0) docs.add(doc("psgr-order", o.json));
        }
        return String.join("\n", docs);
    }

    private String findAddress(JsonObject r, List<String> docs) {
        JsonArray patterns = r.getAsJsonArray("ptrn");
        String p = patterns == null || patterns.size() == 0 ? "" : patterns.get(0).getAsString().trim().toLowerCase();
        long stl = num(r, "stl", 0); // a settlement's streets: a blank pattern lists them all
        if (p.isEmpty() && stl <= 0) return "Type a street or a place";
        String[] words = p.split("\\s+");
        String last = words[words.length - 1];
        String street = words.length > 1 && Character.isDigit(last.charAt(0)) ? p.substring(0, p.length() - last.length()).trim() : null;
        List<JsonObject> found = new ArrayList<>();
        for (Object[] t : SETTLEMENTS) {
            if (street == null && stl <= 0 && ((String) t[1]).toLowerCase().contains(p)) found.add(obj("t", 4, "id", t[0], "name", t[1], "show-addr", 0));
        }
        for (Object[] s : STREETS) {
            long of = 0;
            for (Object[] t : SETTLEMENTS) if (t[2].equals(s[0])) of = (Long) t[0];
            if (street == null && of == Math.max(stl, 0) && ((String) s[1]).toLowerCase().contains(p)) {
                found.add(obj("t", 3, "id", s[0], "street-id", s[0], "street", s[1], "name", s[1], "settlement-name", cityName, "show-addr", 0));
            }
        }
        for (JsonObject a : book.values()) {
            boolean house = a.get("t").getAsInt() == 5;
            if (stl > 0 && street == null) continue; // a settlement's street search lists its streets only
            if (street == null ? !house && a.get("name").getAsString().toLowerCase().contains(p)
                    : house && a.get("street").getAsString().toLowerCase().contains(street) && a.get("house").getAsString().startsWith(last)) {
                found.add(a);
            }
        }
        int from = (int) Math.min(num(r, "stro", 0), found.size());
        JsonArray list = new JsonArray();
        found.subList(from, (int) Math.min(found.size(), from + num(r, "c", 100))).forEach(a -> list.add(withCity(a)));
        docs.add(doc("psgr-addr-container", obj("ptrn", patterns.get(0), "addr-list", list)));
        return null;
    }

    private String findHouses(JsonObject r, List<String> docs) {
        long streetId = num(r, "street-id", -1);
        String p = str(r, "ptrn") == null ? "" : str(r, "ptrn").trim();
        if (!book.containsKey(streetId * 1000 + 1)) return "Unknown street";
        JsonArray houses = new JsonArray();
        for (JsonObject a : book.values()) {
            if (a.get("t").getAsInt() == 5 && a.get("street-id").getAsLong() == streetId && a.get("house").getAsString().startsWith(p)
                    && houses.size() < num(r, "c", 2000)) {
                houses.add(obj("address-id", a.get("id"), "house", a.get("house"), "lat", a.get("lat"), "long", a.get("long")));
            }
        }
        docs.add(doc("psgr-houses", obj("ptrn", p, "houses", houses)));
        return null;
    }

    /** The cost of a route (pos: [{lat,long}]) in a service level with added services; "err" when it can't be computed. */
    private JsonObject calcCost(JsonObject r) {
        Object[] level = null;
        for (Object[] l : LEVELS) {
            if (r.has("id-of-sl") ? (Long) l[0] == num(r, "id-of-sl", 0) : !r.has("contractor-id") && (Integer) l[2] == 1) level = l;
        }
        if (level == null) return obj("err", "Unknown service level");
        JsonArray pos = r.has("pos") ? r.getAsJsonArray("pos") : new JsonArray();
        if (pos.size() == 0) return obj("err", "No pick-up point");
        double m = 0;
        for (int i = 1; i < pos.size(); i++) m += meters(pos.get(i - 1).getAsJsonObject(), pos.get(i).getAsJsonObject(), "lat", "long");
        double km = m / 1000, prepaidKm = (Integer) level[4], distSum = Math.round(Math.max(0, km - prepaidKm) * (Integer) level[5]);
        JsonArray trip = new JsonArray(), extra = new JsonArray();
        trip.add(obj("code", "prepay", "name", "Boarding", "units", round(Math.min(km, prepaidKm), 2), "sum", level[3]));
        trip.add(obj("code", "distance", "name", "Distance", "units", round(Math.max(0, km - prepaidKm), 2), "sum", distSum));
        double total = (Integer) level[3] + distSum;
        for (JsonElement e : r.has("add-services") ? r.getAsJsonArray("add-services") : new JsonArray()) {
            String acronym = str(e.getAsJsonObject(), "add-service-acronym");
            Object[] service = null;
            for (Object[] x : SERVICES) if (x[0].equals(acronym)) service = x;
            if (service == null) return obj("err", "Unknown service " + acronym);
            long n = num(e.getAsJsonObject(), "nmbr", 1);
            extra.add(obj("code", acronym, "name", acronym, "units", n, "sum", n * (Integer) service[1]));
            total += n * (Integer) service[1];
        }
        JsonObject group = obj("trip-details", trip, "additional-trip-details", extra, "discount", 0);
        JsonObject result = obj("calc-cost-id", nextCost++, "cost", total, "dist", Math.round(m), "pos", pos, "contractor-id", 0, "details", obj("trip-details", group, "trip-details-close", group));
        costs.put(result.get("calc-cost-id").getAsLong(), result);
        return result;
    }

    private String takeOrder(Session s, JsonObject r) {
        List<JsonObject> stops = new ArrayList<>();
        stops.add(obj("a-id", r.get("fa-id"), "a-str", r.get("fa-str"), "a-bld", r.get("fa-bld")));
        if (r.has("ta-t")) stops.add(obj("a-id", r.get("ta-id"), "a-str", r.get("ta-str"), "a-bld", r.get("ta-bld")));
        if (r.has("o-a")) r.getAsJsonArray("o-a").forEach(e -> stops.add(e.getAsJsonObject()));
        List<String> names = new ArrayList<>();
        JsonArray at = new JsonArray(), pos = new JsonArray();
        for (JsonObject stop : stops) {
            JsonObject a = book.get(num(stop, "a-id", -1)); // an address of the book, or the text the client sent
            String name = a != null ? a.get("name").getAsString() : (nz(str(stop, "a-str")) + " " + nz(str(stop, "a-bld"))).trim();
            if (name.isEmpty() && names.isEmpty()) return "No pick-up address";
            if (name.isEmpty()) continue;
            names.add(name);
            at.add(obj("t", name, "la", a == null ? 0 : a.get("lat"), "lo", a == null ? 0 : a.get("long")));
            if (a != null) pos.add(obj("lat", a.get("lat"), "long", a.get("long")));
        }
        Order o = new Order();
        o.cost = costs.get(num(r, "cost-id", -1));
        if (o.cost == null && pos.size() > 0) {
            o.cost = calcCost(obj("pos", pos, "add-services", r.get("add-services"), "id-of-sl", r.get("id-of-sl")));
            if (o.cost.has("err")) return o.cost.get("err").getAsString();
        }
        long tt = System.currentTimeMillis();
        if (str(r, "otime") != null) { // pre-order, in the session's time zone
            tt = LocalDateTime.parse(str(r, "otime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    .toInstant(ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(tt) / 1000)).toEpochMilli();
        }
        double sum = o.cost == null ? 0 : o.cost.get("cost").getAsDouble();
        o.id = nextOrder++;
        o.who = s.who;
        o.phone = s.phone;
        o.start = tt;
        o.from = names.get(0);
        o.to = String.join(", ", names.subList(1, names.size()));
        o.json = obj("id", o.id, "af", at.remove(0), "at", at, "i", r.get("p-rpl"), "tt", tt, "s", 1, "ttp", 0, "icl", num(r, "car-class-id", 1),
                "cts", sum, "tid", s.taxiId, "msum", sum, "distance", o.cost == null ? 0 : o.cost.get("dist"));
        orders.put(o.id, o);
        push(o, doc("psgr-order", o.json));
        return null;
    }

    /** Sets an order of this passenger to a status, unless it is closed or in one of the statuses listed in 'not'. */
    private String change(Session s, long id, String not, int status, String err) {
        Order o = orders.get(id);
        if (o == null || !o.who.equals(s.who) || o.finish != 0) return "Order " + id + " not found";
        if ((" " + not + " ").contains(" " + o.json.get("s").getAsInt() + " ")) return err;
        setStatus(id, status);
        return null;
    }

    // ---- for tests: state and the order's life ----

    /** Moves an active order one status on (searching, car going, here, waiting, in progress, done) and pushes it; returns the new status. */
    public synchronized int advance(long id) {
        int s = status(id), i = 0;
        while (i < STATUSES.length && STATUSES[i] != s) i++;
        return setStatus(id, i < STATUSES.length - 1 ? STATUSES[i + 1] : i == STATUSES.length ? 4 : DONE); // 2, 6, 11-15: a car goes
    }

    /** Sets an active order's status (e.g. 15, offered for reset for sale) and pushes it; DONE or CANCELED closes it. */
    public synchronized int setStatus(long id, int status) {
        Order o = orders.get(id);
        if (o == null || o.finish != 0) throw new IllegalArgumentException("no active order " + id);
        if (o.car == null && status != 1 && status < 11) { // a car is assigned: the nearest free one
            JsonObject from = o.json.getAsJsonObject("af");
            for (JsonObject car : cars) {
                if (car.get("id_status").getAsInt() == 3 && (o.car == null || meters(car, from, "lat", "lon", "la", "lo") < meters(o.car, from, "lat", "lon", "la", "lo"))) {
                    o.car = car;
                }
            }
            if (o.car == null) return o.json.get("s").getAsInt(); // no free car: still searching
            o.car.addProperty("id_status", 2);
            o.car.addProperty("status", "busy");
            for (String k : new String[]{"car-name", "car-number", "car-color", "driver-phone"}) o.json.add(k, o.car.get(k.replace('-', '_')));
        }
        if (o.car != null && (status == 1 || status >= 11)) { // back to searching, or closed: the car is free again
            o.car.addProperty("id_status", 3);
            o.car.addProperty("status", "free");
            JsonArray to = o.json.getAsJsonArray("at");
            JsonObject end = status == DONE && to.size() > 0 ? to.get(to.size() - 1).getAsJsonObject() : null;
            if (end != null && end.get("la").getAsDouble() != 0) {
                o.car.add("lat", end.get("la"));
                o.car.add("lon", end.get("lo"));
            }
            for (String k : new String[]{"car-name", "car-number", "car-color", "driver-phone"}) o.json.remove(k);
            if (status < CANCELED) o.car = null; // a closed order keeps its car for the history
        }
        o.json.addProperty("s", status);
        if (status == DONE || status == CANCELED) {
            o.finish = System.currentTimeMillis();
            push(o, doc("psgr-order-del", obj("id", id, "status", status)));
        } else {
            push(o, doc("psgr-order", o.json));
        }
        return status;
    }

    public synchronized int status(long id) {
        Order o = orders.get(id);
        if (o == null) throw new IllegalArgumentException("no order " + id);
        return o.json.get("s").getAsInt();
    }

    /** A copy of the order as pushed (psgr-order body), or null. */
    public synchronized JsonObject order(long id) {
        Order o = orders.get(id);
        return o == null ? null : o.json.deepCopy();
    }

    /** Ids of all orders taken, oldest first (closed ones too). */
    public synchronized List<Long> orderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /** Adds a person who registered with this passenger's (access token or device id) refcode. */
    public synchronized void addReferral(String who, String firstName, String lastName, String phone, boolean driver) {
        List<JsonObject> list = referrals.computeIfAbsent(who, k -> new ArrayList<>());
        list.add(obj("level", 1, "first-name", firstName, "last-name", lastName, "phone", phone, "driver", driver,
                "registration-date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "person-id", 7000 + list.size() + 100 * referrals.size()));
    }

    // ---- for the local API stand-in ----

    /** The address book's houses (type 5) or places (type 2), as psgr-addr objects. */
    public synchronized List<JsonObject> addresses(int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : book.values()) if (a.get("t").getAsInt() == type) list.add(withCity(a));
        return list;
    }

    /** The fleet, as the site API's car objects (id_status 3 = free, 2 = busy). */
    public synchronized List<JsonObject> cars() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject car : cars) list.add(car.deepCopy());
        return list;
    }

    /** The taxi the passenger (access token or device id) chose by psgr-set-default-taxi, or null. */
    public synchronized Long defaultTaxi(String who) {
        return defaultTaxi.get(who);
    }

    /** Closed orders of the passenger known by any of ids (access token, device id or phone), newest first, as history items. */
    public synchronized List<JsonObject> history(Set<String> ids) {
        List<JsonObject> items = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.finish == 0 || !(ids.contains(o.who) || o.phone != null && ids.contains(o.phone))) continue;
            JsonObject car = o.car == null ? new JsonObject() : o.car;
            items.add(0, obj("ID_ORDER", o.id, "ID_ORDER_STATUS", o.json.get("s"), "START_DT", o.start, "FINISH_DT", o.finish,
                    "ADDRESS_FROM", o.from, "ADDRESS_TO", o.to, "CITY_NAME", cityName, "OFFICE_NAME", "Taxi " + o.json.get("tid"),
                    "PAY_SUM", o.json.get("cts"), "DISTANCE", o.json.get("distance"), "CAR_NAME", car.get("car_name"), "CAR_BRAND", car.get("car_name"),
                    "CAR_COLOR", car.get("car_color"), "CAR_REGNUM", car.get("car_number"),
                    "TRIP_COST_CALCULATION_RESULT", o.cost == null ? null : o.cost.get("details")));
        }
        return items;
    }

    // ---- helpers ----

    private void push(Order o, String text) {
        for (Session s : sessions) {
            if (!o.who.equals(s.who)) continue;
            try {
                s.send(10, 0, text);
            } catch (IOException ignored) {
                // the session is going away
            }
        }
    }

    private JsonObject withCity(JsonObject a) {
        JsonObject copy = a.deepCopy();
        copy.addProperty("settlement-name", cityName);
        copy.remove("class");
        return copy;
    }

    private JsonObject level(Object[] l) {
        JsonArray services = new JsonArray();
        for (Object[] s : SERVICES) services.add(obj("add-service-acronym", s[0], "cost", s[1], "is-required", 0, "is-default-on", 0));
        return obj("id-office-service-level", l[0], "id-contractor", 0, "name", l[1], "is-default", l[2], "is-cashless", 0, "prepay", l[3],
                "prepaid-distance", l[4], "prepaid-time", 0, "cost-per-distance-unit", l[5], "cost-per-time-unit", 0, "cost-per-downtime-unit", 0,
                "cost-calc-mode", 4, "car-class", obj("car-class-id", 1, "name", "Any"), "service-level-elements", services);
    }

    private static JsonArray referralsOf(List<JsonObject> refs, boolean driver) {
        JsonArray list = new JsonArray();
        for (JsonObject ref : refs) if (ref.get("driver").getAsBoolean() == driver) list.add(ref);
        return list;
    }

    /** The passenger's six-character refcode (ReferralCodeFragment shows six boxes). */
    private static String refcode(String who) {
        return Long.toString(60466176L + Math.floorMod((long) who.hashCode(), 2116316160L), 36).toUpperCase(); // [36^5, 36^6)
    }

    /** Distance in metres between two points, given each one's latitude and longitude keys. */
    static double meters(JsonObject a, JsonObject b, String... keys) {
        String la2 = keys.length > 2 ? keys[2] : keys[0], lo2 = keys.length > 2 ? keys[3] : keys[1];
        double la = Math.toRadians(a.get(keys[0]).getAsDouble()), lb = Math.toRadians(b.get(la2).getAsDouble());
        double dlo = Math.toRadians(b.get(lo2).getAsDouble() - a.get(keys[1]).getAsDouble());
        double h = Math.pow(Math.sin((lb - la) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double round(double v, int digits) {
        return Math.round(v * Math.pow(10, digits)) / Math.pow(10, digits);
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null && !(kv[i + 1] instanceof JsonElement && ((JsonElement) kv[i + 1]).isJsonNull())) {
                o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String doc(String name, JsonObject body) {
        return obj(name, body).toString();
    }

    static long num(JsonObject o, String key, long def) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
