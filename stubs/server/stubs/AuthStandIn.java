// Stand-in for the taxi service's auth REST API (/api/...) and the local API's countries, cities, nearest city
// and get-taxis (/est-taxi/...), for tests and the start only (shared/PROTOCOL.md §1). It answers from its own
// state: accounts, tokens, SMS codes, card bindings and photos made from what the client sent, and a small fixed
// directory of countries, cities and taxi services whose hosts[] name the socket stand-in (setSocketServer).
// A card is bound through a plain form at /bank/form/<order> that redirects to ...?orderId=<order> when sent.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every context goes through serve, which parses the query, reads the body and runs its route
 * while holding this object's lock. Any RuntimeException becomes a 400 reply. The api route
 * answers the calls that need no sign-in by method and path. Otherwise it resolves the caller
 * through the Bearer token (access token, then refresh token, then person id) and hands the call
 * to personal. Since expireAccessTokens clears only the access map, a refresh token can still get
 * a new access token afterwards. The public accessors let tests read SMS codes, push tokens and
 * photos, and act as the phone that calls to confirm.
 */
public final class AuthStandIn {
    private static final Object[][] COUNTRIES = {{643, "Russia", "+7"}, {112, "Belarus", "+375"}};
    // city-id, name, country-id, is-supported, lat, lon
    private static final Object[][] CITIES = {{1, "Moscow", 643, 1, 55.75, 37.62}, {2, "Kazan", 643, 1, 55.79, 49.12},
            {3, "Tver", 643, 0, 56.86, 35.90}, {4, "Minsk", 112, 1, 53.90, 27.56}};
    // taxi-id, name, city-id, is-default
    private static final Object[][] TAXIS = {{11, "Capital Taxi", 1, 1}, {12, "Economy", 1, 0},
            {21, "Kazan Taxi", 2, 1}, {41, "Minsk Taxi", 4, 1}};
    private static final Pattern CARD = Pattern.compile("auth/persons/cards/(\\d+)(/default)?");
    private static final Pattern AVATAR = Pattern.compile("image/persons/(\\d+)/photo/[^/]+");

    static final class Phone {
        @SerializedName("phone_number") String number;
        @SerializedName("is_default") boolean isDefault;
        @SerializedName("is_verified") boolean verified;
        @SerializedName("country_id") long countryId;
    }

    static final class Email {
        @SerializedName("email") String email;
        @SerializedName("is_default") boolean isDefault;
        @SerializedName("is_verified") boolean verified;
    }

    static final class Card {
        @SerializedName("person_card_id") long id;
        @SerializedName("masked_pan") String pan;
        @SerializedName("expiry_date") String expiry;
        @SerializedName("is_default") boolean isDefault;
        transient long person;
    }

    static final class Account {
        final long id;
        final JsonObject info = new JsonObject(); // names, gender, birth date, language, picture tag
        final List<Phone> phones = new ArrayList<>();
        final List<Email> emails = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        String password, deviceUid, pushToken;

        Account(long id) {
            this.id = id;
        }
    }

    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        String header, value;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private interface Route {
        Reply handle(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException;
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final String self;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(); // access -> refresh
    private final Map<String, Long> refreshTokens = new HashMap<>(); // refresh -> person id
    private final Map<String, String> smsCodes = new HashMap<>(); // phone -> last code sent
    private final Map<String, String> callNumbers = new HashMap<>(); // number to call -> phone it confirms
    private final Map<String, Card> bindings = new HashMap<>(); // order id -> card being bound
    private final Map<String, byte[]> photos = new HashMap<>();
    private long nextId = 1000;
    private volatile String socketHost = "127.0.0.1";
    private volatile int socketPort;
    /** Access token to the taxi the passenger chose as the default on the socket, or null; StandInServers sets it. */
    public volatile Function<String, Long> defaultTaxiOf = token -> null;

    public AuthStandIn(HttpServer http) {
        self = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/api/", ex -> serve(ex, this::api));
        http.createContext("/est-taxi/get-est-country/", ex -> serve(ex, (e, q, b) -> json(200, countries())));
        http.createContext("/est-taxi/get-est-city/", ex -> serve(ex, (e, q, b) -> json(200, cities(q))));
        http.createContext("/est-taxi/find-nearest-city/", ex -> serve(ex, (e, q, b) -> json(200, nearest(q))));
        http.createContext("/est-taxi/get-taxis/", ex -> serve(ex, this::taxis));
        http.createContext("/bank/", ex -> serve(ex, this::bank));
        http.createContext("/photos/", ex -> serve(ex, this::photo));
    }

    /** Where the taxis' hosts[] point: the socket stand-in. */
    public void setSocketServer(String host, int port) {
        socketHost = host;
        socketPort = port;
    }

    /** The last code "sent" by SMS to this phone (recovery or confirmation), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Every access token handed out so far stops working; refresh tokens still do. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The push token the person's app last registered, or null. */
    public synchronized String pushToken(long personId) {
        Account a = accounts.get(personId);
        return a == null ? null : a.pushToken;
    }

    /** The bytes uploaded to the photo URL with this id (the ETag it answered), or null. */
    public synchronized byte[] photo(String id) {
        return photos.get(id);
    }

    /** The person's phone calls the number a call confirmation gave: the phone is confirmed. */
    public synchronized boolean call(String fromPhone, String number) {
        if (!fromPhone.equals(callNumbers.get(number))) return false;
        callNumbers.remove(number);
        for (Account a : accounts.values()) {
            Phone p = phoneOf(a, fromPhone);
            if (p != null) confirm(a, p);
        }
        return true;
    }

    private void serve(HttpExchange ex, Route route) throws IOException {
        Reply r;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route.handle(ex, query, body);
            }
        } catch (RuntimeException e) {
            r = error(400, 400, "Bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.header != null) ex.getResponseHeaders().set(r.header, r.value);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply api(HttpExchange ex, Map<String, String> q, byte[] raw) {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String call = ex.getRequestMethod() + " " + path;
        JsonObject b = raw.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (call) {
            case "POST auth/users/login": {
                Account a = b.has("person_id") ? accounts.get(b.get("person_id").getAsLong())
                        : byLogin(b.has("email") ? str(b, "email") : str(b, "phone_number"));
                if (a == null || a.password == null || !a.password.equals(str(b, "password")))
                    return error(401, 10, "Wrong login or password");
                return ok(newTokens(a));
            }
            case "POST auth/users/registration": {
                String email = str(b, "email"), phone = str(b, "phone_number");
                if (email == null && phone == null || byLogin(email) != null || byLogin(phone) != null)
                    return error(400, 12, "Already registered");
                Account a = newAccount();
                a.password = str(b, "password");
                a.info.addProperty("login", email != null ? email : phone);
                if (email != null) addEmail(a, email);
                if (phone != null) addPhone(a, phone, number(b, "country_id"));
                JsonObject p = new JsonObject();
                p.addProperty("person_id", a.id);
                p.add("tokens", newTokens(a));
                return ok(p);
            }
            case "GET auth/users/find": {
                String login = q.containsKey("email") ? q.get("email") : q.get("phone");
                Account a = byLogin(login);
                if (a == null) return json(200, status(15, "Person not found"));
                JsonObject p = a.info.deepCopy();
                p.addProperty("id_person", a.id);
                p.addProperty("is_verified", verified(a, login));
                p.addProperty("is_registered", a.password != null);
                return ok(p);
            }
            case "GET auth/users/access_token/update": {
                Long id = refreshTokens.get(q.get("refresh_token"));
                if (id == null) return error(401, 401, "Unknown refresh token");
                String access = UUID.randomUUID().toString();
                accessTokens.put(access, q.get("refresh_token"));
                return ok(tokens(access, q.get("refresh_token")));
            }
            case "POST auth/refcodes/use": // a person's refcode is its person id; registration sends none
                if (str(b, "refcode") == null) return json(200, status(45, "No refcode"));
                return accounts.containsKey(parseId(str(b, "refcode"))) ? ok(null) : error(404, 45, "Invalid refcode");
            case "GET auth/users/registration/verify":
                return byLogin(q.get("login")) != null ? ok(null) : error(404, 15, "Person not found");
            case "GET auth/users/password/recovery/email":
                return byLogin(q.get("email")) != null ? ok(null) : error(404, 60, "Person not found");
            case "GET auth/users/password/recovery/sms":
                if (byLogin(q.get("phone")) == null) return error(404, 60, "Person not found");
                sendSms(q.get("phone"));
                return ok(null);
            case "GET auth/users/password/recovery/sms/check":
                return codeOk(q.get("phone"), q.get("recovery_key")) ? ok(null) : error(400, 61, "Wrong code");
            case "POST auth/users/password/recovery/sms": {
                String phone = str(b, "phone");
                Account a = byLogin(phone);
                if (a == null || !codeOk(phone, str(b, "code"))) return error(400, 61, "Wrong code");
                smsCodes.remove(phone);
                a.password = str(b, "new_password");
                return ok(null);
            }
            case "PUT auth/persons/profile/client": { // a device's profile gets a password
                String phone = str(b, "phone_number");
                Account a = byDevice(str(b, "device_uid"));
                if (a == null) a = byLogin(phone);
                if (a == null) {
                    a = newAccount();
                    a.info.addProperty("login", phone);
                    confirm(a, addPhone(a, phone, 0));
                }
                a.password = str(b, "password");
                a.deviceUid = str(b, "device_uid");
                JsonObject p = new JsonObject();
                p.addProperty("person_id", a.id);
                return ok(p);
            }
            case "POST auth/persons/profile/client/phone": {
                Account a = byDevice(str(b, "device_uid"));
                Phone phone = a == null ? null : defaultPhone(a);
                if (phone == null) return error(404, 404, "No profile for this device");
                JsonObject p = new JsonObject();
                p.addProperty("phone_number", phone.number);
                p.addProperty("country_id", phone.countryId);
                return ok(p);
            }
            case "PUT image/persons/photo":
                // The returned URL points at this server's /photos/ route, and whatever is PUT
                // there is kept only in the in-memory photos map.
                return ok(gson.toJsonTree(self + "/photos/" + (++nextId)));
            default:
                Matcher avatar = AVATAR.matcher(path);
                if (avatar.matches() && "GET".equals(ex.getRequestMethod())) {
                    Account a = accounts.get(Long.parseLong(avatar.group(1)));
                    JsonElement tag = a == null ? null : a.info.get("profile_picture_tag");
                    if (tag == null || !photos.containsKey(tag.getAsString())) return error(404, 404, "No photo");
                    return ok(gson.toJsonTree(self + "/photos/" + tag.getAsString()));
                }
        }
        Account me = caller(ex);
        return me == null ? error(401, 401, "Unauthorized") : personal(me, ex.getRequestMethod(), path, call, q, b);
    }

    private Reply personal(Account me, String method, String path, String call, Map<String, String> q, JsonObject b) {
        switch (call) {
            case "GET auth/persons/": {
                JsonObject p = me.info.deepCopy();
                p.addProperty("person_id", me.id);
                p.add("phones", gson.toJsonTree(me.phones));
                p.add("emails", gson.toJsonTree(me.emails));
                return ok(p);
            }
            case "PUT auth/persons/":
                for (String key : b.keySet()) me.info.add(key, b.get(key));
                return ok(null);
            case "PUT auth/persons/phones": {
                String phone = str(b, "phone");
                Account owner = byLogin(phone);
                if (owner != null && owner != me && verified(owner, phone))
                    return error(400, 47, "The phone belongs to another person");
                if (phoneOf(me, phone) == null) addPhone(me, phone, number(b, "country_id"));
                return ok(null);
            }
            case "POST auth/persons/phones/confirm/sms/request": {
                Phone phone = phoneOf(me, str(b, "phone"));
                if (phone == null) return error(404, 16, "No such phone");
                sendSms(phone.number);
                return ok(null);
            }
            case "POST auth/persons/phones/confirm/sms": {
                Phone phone = phoneOf(me, str(b, "phone"));
                if (phone == null || !codeOk(phone.number, str(b, "code"))) return error(400, 61, "Wrong code");
                smsCodes.remove(phone.number);
                confirm(me, phone);
                return ok(null);
            }
            case "POST auth/persons/phones/confirm/call/request": {
                Phone phone = phoneOf(me, str(b, "phone"));
                if (phone == null) return error(404, 16, "No such phone");
                // No call is placed. The number is just remembered until a test plays the phone
                // through call(fromPhone, number).
                String number = String.format("+7800%07d", random.nextInt(10000000));
                callNumbers.put(number, phone.number);
                JsonObject p = new JsonObject();
                p.addProperty("reply_phone", number);
                return ok(p);
            }
            case "PUT auth/persons/email": {
                Account owner = byLogin(q.get("email"));
                if (owner != null && owner != me) return error(400, 47, "The e-mail belongs to another person");
                if (owner == null) addEmail(me, q.get("email"));
                return ok(null);
            }
            case "DELETE auth/persons/email":
                return me.emails.removeIf(e -> e.email.equals(q.get("email"))) ? ok(null) : error(404, 16, "No such e-mail");
            case "GET auth/persons/cards/all":
                return ok(gson.toJsonTree(me.cards));
            case "POST auth/persons/cards/add": {
                Card card = new Card();
                card.id = ++nextId;
                card.person = me.id;
                bindings.put(String.valueOf(card.id), card);
                JsonObject p = new JsonObject();
                p.addProperty("form_url", self + "/bank/form/" + card.id);
                return ok(p);
            }
            case "GET auth/persons/cards/finish-binding": {
                Card card = bindings.get(q.get("orderId"));
                if (card == null || card.person != me.id || card.pan == null) return error(400, 70, "The card is not bound");
                bindings.remove(q.get("orderId"));
                card.isDefault = me.cards.isEmpty();
                me.cards.add(card);
                return ok(null);
            }
            case "POST auth/users/logout": // this device's refresh token and its access tokens stop working
                refreshTokens.remove(str(b, "refresh_token"), me.id);
                return ok(null);
            case "POST auth/users/logout/all":
                refreshTokens.values().removeIf(id -> id == me.id);
                return ok(null);
            case "POST pusher/apps/register":
                me.pushToken = str(b, "push_token");
                return ok(null);
            default:
                Matcher m = CARD.matcher(path);
                Card card = null;
                if (m.matches()) for (Card c : me.cards) if (c.id == Long.parseLong(m.group(1))) card = c;
                if (card == null) return error(404, 404, "Not found: " + call);
                if (m.group(2) != null && "PUT".equals(method)) {
                    for (Card c : me.cards) c.isDefault = c == card;
                } else if (m.group(2) == null && "DELETE".equals(method)) {
                    me.cards.remove(card);
                    if (card.isDefault && !me.cards.isEmpty()) me.cards.get(0).isDefault = true;
                } else {
                    return error(404, 404, "Not found: " + call);
                }
                return ok(null);
        }
    }

    private JsonObject countries() {
        JsonArray list = new JsonArray();
        for (Object[] c : COUNTRIES) {
            JsonObject o = new JsonObject();
            o.addProperty("country-id", (Integer) c[0]);
            o.addProperty("country-name", (String) c[1]);
            o.addProperty("country-phone-code", (String) c[2]);
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("est-countries", list);
        return r;
    }

    private JsonObject cities(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (Object[] c : CITIES) {
            if (!q.containsKey("country_id") || c[2].toString().equals(q.get("country_id"))) list.add(city(c));
        }
        JsonObject r = new JsonObject();
        r.add("est-cities", list);
        return r;
    }

    private JsonObject nearest(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        Object[] best = null;
        for (Object[] c : CITIES) {
            if (best == null || distance(c, lat, lon) < distance(best, lat, lon)) best = c;
        }
        JsonObject r = new JsonObject();
        r.add("nearest-city", city(best));
        return r;
    }

    private static double distance(Object[] city, double lat, double lon) {
        double dLat = (Double) city[4] - lat, dLon = (Double) city[5] - lon;
        return dLat * dLat + dLon * dLon;
    }

    private static JsonObject city(Object[] c) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"city-id", "settlement-id", "main-city-id", "city-www-id"}) {
            o.addProperty(key, (Integer) c[0]);
        }
        o.addProperty("city-name", (String) c[1]);
        o.addProperty("city-socr", "c.");
        o.addProperty("country-id", (Integer) c[2]);
        o.addProperty("is-supported", (Integer) c[3]);
        return o;
    }

    // 2.0 (secure API) wants the Bearer token, 1.0 (plain local API) the device uid
    private Reply taxis(HttpExchange ex, Map<String, String> q, byte[] body) {
        if (ex.getRequestURI().getPath().contains("/2.0/") && caller(ex) == null) return error(401, 401, "Unauthorized");
        JsonObject result = new JsonObject();
        JsonArray list = new JsonArray();
        String cityId = q.get("CITY_ID");
        result.addProperty("result-state", cityId == null ? 1 : 0);
        if (cityId == null) result.addProperty("error-text", "CITY_ID is required");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long chosen = auth == null ? null : defaultTaxiOf.apply(auth.substring(auth.indexOf(' ') + 1));
        for (Object[] t : TAXIS) {
            if (!t[2].toString().equals(cityId)) continue;
            JsonObject city = city(CITIES[(Integer) t[2] - 1]);
            JsonObject o = new JsonObject();
            o.addProperty("taxi-id", (Integer) t[0]);
            o.addProperty("taxi-name", (String) t[1]);
            for (String key : new String[]{"city-id", "city-name", "settlement-id", "main-city-id"}) o.add(key, city.get(key));
            o.add("settlement-name", city.get("city-name"));
            o.addProperty("is-default", chosen == null ? (Integer) t[3] : chosen == ((Integer) t[0]).longValue() ? 1 : 0);
            JsonObject host = new JsonObject();
            host.addProperty("ip", socketHost);
            host.addProperty("port-tcp", socketPort);
            JsonArray hosts = new JsonArray();
            hosts.add(host);
            o.add("hosts", hosts);
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("result", result);
        r.add("taxis", list);
        return json(200, r);
    }

    // The card form of the "bank": sending it binds the card and redirects to a URL carrying orderId
    private Reply bank(HttpExchange ex, Map<String, String> q, byte[] body) {
        String[] parts = ex.getRequestURI().getPath().split("/"); // "", "bank", form|pay|done, order
        Card card = parts.length > 3 ? bindings.get(parts[3]) : null;
        if (parts.length > 2 && parts[2].equals("done")) return html(200, "Card bound");
        if (card == null) return html(404, "No such order");
        if (parts[2].equals("form")) {
            return html(200, "<form action=\"/bank/pay/" + card.id + "\">Card <input name=\"pan\">"
                    + " Expires <input name=\"expiry\"><input type=\"submit\"></form>");
        }
        String pan = q.get("pan");
        if (pan == null || !pan.matches("\\d{12,19}") || q.get("expiry") == null) return html(400, "Invalid card");
        card.pan = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
        card.expiry = q.get("expiry");
        Reply r = html(302, "");
        r.header = "Location";
        r.value = self + "/bank/done?orderId=" + card.id;
        return r;
    }

    private Reply photo(HttpExchange ex, Map<String, String> q, byte[] body) {
        String id = ex.getRequestURI().getPath().substring("/photos/".length());
        if ("PUT".equals(ex.getRequestMethod())) {
            photos.put(id, body);
            Reply r = new Reply(200, "text/plain", new byte[0]);
            r.header = "ETag";
            r.value = "\"" + id + "\"";
            return r;
        }
        return photos.containsKey(id) ? new Reply(200, "image/jpeg", photos.get(id)) : html(404, "No photo");
    }

    private Account caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Long id = refreshTokens.get(accessTokens.get(auth.substring(7)));
        return id == null ? null : accounts.get(id);
    }

    private Account newAccount() {
        Account a = new Account(++nextId);
        accounts.put(a.id, a);
        return a;
    }

    private JsonObject newTokens(Account a) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, a.id);
        accessTokens.put(access, refresh);
        return tokens(access, refresh);
    }

    private static JsonObject tokens(String access, String refresh) {
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("refresh_token", refresh);
        return t;
    }

    private Account byLogin(String login) {
        for (Account a : accounts.values()) {
            if (login != null && (phoneOf(a, login) != null || a.emails.stream().anyMatch(e -> e.email.equals(login)))) {
                return a;
            }
        }
        return null;
    }

    private Account byDevice(String deviceUid) {
        for (Account a : accounts.values()) if (deviceUid != null && deviceUid.equals(a.deviceUid)) return a;
        return null;
    }

    private static Phone phoneOf(Account a, String number) {
        for (Phone p : a.phones) if (p.number.equals(number)) return p;
        return null;
    }

    private static Phone defaultPhone(Account a) {
        for (Phone p : a.phones) if (p.isDefault) return p;
        return null;
    }

    private static boolean verified(Account a, String login) {
        Phone p = phoneOf(a, login);
        return p != null ? p.verified : a.emails.stream().anyMatch(e -> e.email.equals(login) && e.verified);
    }

    private static Phone addPhone(Account a, String number, long countryId) {
        Phone p = new Phone();
        p.number = number;
        p.countryId = countryId;
        a.phones.add(p);
        return p;
    }

    private static void addEmail(Account a, String email) {
        Email e = new Email();
        e.email = email;
        e.isDefault = a.emails.isEmpty();
        a.emails.add(e);
    }

    // A confirmed phone becomes the default one when the person has none
    private static void confirm(Account a, Phone p) {
        p.verified = true;
        if (defaultPhone(a) == null) p.isDefault = true;
    }

    private void sendSms(String phone) {
        // Nothing is sent by SMS here. The four-digit code is only stored, replacing any earlier
        // code for that phone, where smsCode and codeOk read it.
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
    }

    private boolean codeOk(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    private static long parseId(String text) {
        return text != null && text.matches("\\d{1,18}") ? Long.parseLong(text) : -1;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static Reply ok(JsonElement payload) {
        JsonObject o = status(0, "OK");
        if (payload != null) o.add("payload", payload);
        return json(200, o);
    }

    private static Reply error(int code, int status, String message) {
        return json(code, status(status, message));
    }

    private static Reply json(int code, JsonObject body) {
        return new Reply(code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int code, String text) {
        return new Reply(code, "text/html; charset=UTF-8",
                ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
