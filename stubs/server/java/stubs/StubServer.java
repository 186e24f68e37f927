package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's two servers on one loopback port: the authorization server (/uaa: tokens,
 * MFA status, roles, tenant configuration, password change and reset) and the time-and-attendance
 * server (/api: current user, buttons, balance, punches and corrections, re-sync, daily sums,
 * work-number punches and favourites, future punches, feedback, push registration, logout reports).
 * The calls and fields follow ../shared/server-contract.md. All hosts are served alike;
 * {@link StubHttpsHandlerFactory} sends the app's https requests here.
 *
 * Starting data: the class-path resource stub-server-data.json (stubs/server/resources). Everything
 * else lives in memory and every answer is computed from it; start() again gives a fresh state.
 * Users are named "organization#email" (case-insensitive). Times on the wire are
 * "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; days are taken in the JVM's default time zone, except
 * /api/punches/all, which uses its timeZone parameter.
 *
 * The rule for sums (per user, per day, punches that are not future punches, in time order):
 * each "in" punch (buttonNumber 10) opens an interval and the next punch of any other button closes
 * it; a further "in" while open is ignored; an interval left open counts nothing. The sum of the
 * closed intervals is the day's work time (one NORMAL_WORK entry, "Normal work"); overtime is work
 * time over 8 h; the day's balance change is work time - 7.5 h, for every day that has at least one
 * punch. A day's "balance" in /api/daily-sums, and /api/balance (as of today), is the sum of those
 * changes over all days up to and including it. All in seconds.
 *
 * The rule for punch response messages (given when a punch or correction is received, then kept and
 * shown in the punch lists): the user is in on a day when the latest of that day's earlier punches
 * has a button whose buttonGroupIdentity is IN. An IN punch while in, or an OUT punch while not in,
 * is "WRONG_DRIECTION"; every other punch, ABSENCE ones too, is "OK". "generated" is always false:
 * the stand-in makes no punches of its own.
 *
 * Other rules: a user's status is the text of the button of the latest punch not in the future,
 * else the status from the data file. A punch is "offline" when it reached the server more than
 * 5 minutes after its punch time. A batch with any validation error is rejected whole (400) and
 * nothing of it is stored. Password policy: at least 8 characters, with a letter and a digit.
 */
public final class StubServer {

    private static final String DATA_RESOURCE = "stub-server-data.json";
    private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final long NORMAL_DAY = 27000, OVERTIME_AFTER = 28800, OFFLINE_AFTER_MS = 300000;

    // ---------------------------------------------------------------- state

    private static final class Org {
        String name;
        boolean realtimeMultipunchingOn;
        int historyWorknumberPunchHours;
        Map<String, String> workNumbers = new LinkedHashMap<String, String>();
    }

    private static final class User {
        String organization, email, password, mfaCode, realName, phoneNumber, language, status;
        boolean mfaEnabled;
        List<String> roles = new ArrayList<String>();
        List<Punch> punches = new ArrayList<Punch>();
        List<Punch> futurePunches = new ArrayList<Punch>();
        List<JSONObject> corrections = new ArrayList<JSONObject>();
        List<WorkNumberPunch> workNumberPunches = new ArrayList<WorkNumberPunch>();
        Map<String, String> favoriteWorkNumbers = new LinkedHashMap<String, String>();
        Set<String> pushRegistrations = new LinkedHashSet<String>();

        String key() { return organization + "#" + email; }
    }

    private static final class Punch {
        String id, buttonId, comment = "", message = "OK";
        long time;
        Long returnTime;
        boolean multiPunch, corrected, offline, future;
    }

    private static final class WorkNumberPunch {
        String id, workNumber, duration, amount;
        long time;
    }

    private final Map<String, Org> orgs = new LinkedHashMap<String, Org>();
    private final List<User> users = new ArrayList<User>();
    private final List<JSONObject> buttons = new ArrayList<JSONObject>();
    private final Map<String, User> accessTokens = new HashMap<String, User>();
    private final Map<String, User> refreshTokens = new HashMap<String, User>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private final List<JSONObject> logoutReports = new ArrayList<JSONObject>();

    private HttpServer http;
    private ExecutorService executor;

    // ---------------------------------------------------------------- public API

    /** Reads the data file, starts on a free loopback port, points https at it and returns the server. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        try {
            s.load(new JSONObject(readData()));
        } catch (JSONException e) {
            throw new IOException("bad " + DATA_RESOURCE + ": " + e.getMessage(), e);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", ex -> s.handle(ex));
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.start();
        System.setProperty(StubHttpsHandlerFactory.PORT_PROPERTY, String.valueOf(s.port()));
        StubHttpsHandlerFactory.install();
        StubTlsTunnel.install();
        return s;
    }

    /** Stops the server; https requests then fail as with no network (unless another server started since). */
    public void stop() {
        String mine = String.valueOf(port());
        http.stop(0);
        executor.shutdownNow();
        if (mine.equals(System.getProperty(StubHttpsHandlerFactory.PORT_PROPERTY))) {
            System.clearProperty(StubHttpsHandlerFactory.PORT_PROPERTY);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The user's punches (not future ones) in time order, as /api/punches/all shows them in the default time zone. */
    public synchronized List<JSONObject> punches(final String user) {
        return json(() -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Punch p : sorted(userOrFail(user).punches)) out.add(punchJson(userOrFail(user), p, TimeZone.getDefault()));
            return out;
        });
    }

    /** The user's future punches in time order. */
    public synchronized List<JSONObject> futurePunches(final String user) {
        return json(() -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Punch p : sorted(userOrFail(user).futurePunches)) out.add(punchJson(userOrFail(user), p, TimeZone.getDefault()));
            return out;
        });
    }

    /** Every accepted /api/punch-correction call of the user: {action, punchId, newPunchTime, buttonId, comment, multiPunch}. */
    public synchronized List<JSONObject> corrections(final String user) {
        return json(() -> copies(userOrFail(user).corrections));
    }

    /** The user's work-number punches in time order: {id, workNumber, name, punchTime, duration, amount}. */
    public synchronized List<JSONObject> workNumberPunches(final String user) {
        return json(() -> {
            User u = userOrFail(user);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (WorkNumberPunch w : sortedWn(u.workNumberPunches)) out.add(workNumberJson(u, w));
            return out;
        });
    }

    /** The user's favourite work numbers: work number to name. */
    public synchronized Map<String, String> favoriteWorkNumbers(String user) {
        return new LinkedHashMap<String, String>(userOrFail(user).favoriteWorkNumbers);
    }

    /** The registration ids the user has registered for push notifications. */
    public synchronized List<String> pushRegistrations(String user) {
        return new ArrayList<String>(userOrFail(user).pushRegistrations);
    }

    /** All feedback received, each the posted JSON plus "username". */
    public synchronized List<JSONObject> feedback() {
        return json(() -> copies(feedback));
    }

    /** All logout reports received, as posted. */
    public synchronized List<JSONObject> logoutReports() {
        return json(() -> copies(logoutReports));
    }

    /** The user's language as the server keeps it: "FI", "SE" or "EN". */
    public synchronized String language(String user) {
        return userOrFail(user).language;
    }

    /** The user's current password (to see a password change). */
    public synchronized String password(String user) {
        return userOrFail(user).password;
    }

    /** The user's balance as of today, in seconds, by the rule above. */
    public synchronized long balance(final String user) {
        return json(() -> cumulativeBalance(userOrFail(user), day(System.currentTimeMillis(), TimeZone.getDefault())));
    }

    /** The id of the button with this buttonNumber (10 in, 11 out, ...), or null. */
    public synchronized String buttonId(int buttonNumber) {
        for (JSONObject b : buttons) {
            if (String.valueOf(buttonNumber).equals(b.optString("buttonNumber"))) return b.optString("id");
        }
        return null;
    }

    /** Makes every access token issued to the user invalid (401 on the next call; refresh still works). */
    public synchronized void expireAccessTokens(String user) {
        User u = userOrFail(user);
        accessTokens.values().removeAll(Collections.singleton(u));
    }

    /** Makes every refresh token issued to the user invalid (a refresh grant then fails). */
    public synchronized void revokeRefreshTokens(String user) {
        User u = userOrFail(user);
        refreshTokens.values().removeAll(Collections.singleton(u));
    }

    /** Runs the server on args[0] (default: a free port) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private interface JsonCall<T> {
        T call() throws JSONException;
    }

    private static <T> T json(JsonCall<T> c) {
        try {
            return c.call();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- data file

    private static String readData() throws IOException {
        InputStream in = StubServer.class.getClassLoader() == null ? null
                : StubServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            File f = new File("stubs/server/resources/" + DATA_RESOURCE);
            if (!f.isFile()) throw new IOException(DATA_RESOURCE + " not on the class path nor at " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void load(JSONObject data) throws JSONException {
        JSONObject o = data.getJSONObject("organizations");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject j = o.getJSONObject(name);
            Org org = new Org();
            org.name = name;
            org.realtimeMultipunchingOn = j.getBoolean("realtimeMultipunchingOn");
            org.historyWorknumberPunchHours = j.getInt("historyWorknumberPunchHours");
            JSONObject wn = j.optJSONObject("workNumbers");
            if (wn != null) for (Iterator<String> k = wn.keys(); k.hasNext(); ) {
                String n = k.next();
                org.workNumbers.put(n, wn.getString(n));
            }
            orgs.put(name.toLowerCase(Locale.ROOT), org);
        }
        JSONArray b = data.getJSONArray("buttons");
        for (int i = 0; i < b.length(); i++) buttons.add(b.getJSONObject(i));
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.organization = j.getString("organization");
            u.email = j.getString("email");
            u.password = j.getString("password");
            u.mfaEnabled = j.optBoolean("mfaEnabled");
            u.mfaCode = j.optString("mfaCode");
            u.realName = j.getString("realName");
            u.phoneNumber = j.getString("phoneNumber");
            u.language = j.getString("language");
            u.status = j.getString("status");
            JSONArray r = j.getJSONArray("roles");
            for (int k = 0; k < r.length(); k++) u.roles.add(r.getString(k));
            JSONObject fav = j.optJSONObject("favoriteWorkNumbers");
            if (fav != null) for (Iterator<String> k = fav.keys(); k.hasNext(); ) {
                String n = k.next();
                u.favoriteWorkNumbers.put(n, fav.getString(n));
            }
            if (!orgs.containsKey(u.organization.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("user " + u.key() + ": unknown organization");
            }
            users.add(u);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    private static Reply ok() throws JSONException { return new Reply(200, new JSONObject()); }
    private static Reply ok(Object body) throws JSONException { return new Reply(200, body); }
    private static Reply notFound() throws JSONException { return new Reply(404, new JSONObject().put("error", "not_found")); }
    private static Reply unauthorized() throws JSONException {
        return new Reply(401, new JSONObject().put("error", "invalid_token").put("error_description", "Invalid access token"));
    }
    private static Reply errors(String message) throws JSONException {
        return new Reply(400, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message))));
    }
    private static Reply validation(JSONArray errors) throws JSONException { return new Reply(400, new JSONObject().put("validationErrors", errors)); }
    private static Reply validation(String key, String message) throws JSONException {
        return validation(new JSONArray().put(error(key, message)));
    }
    private static JSONObject error(String key, String message) throws JSONException {
        return new JSONObject().put("key", key).put("message", message);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query, body,
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (JSONException e) {
            reply = new Reply(400, "{\"error\":\"bad_request\",\"error_description\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"error\":\"server_error\",\"error_description\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Reply route(String method, String path, Map<String, List<String>> q, String body, String auth) throws JSONException {
        // calls without a bearer token
        if (path.equals("/uaa/oauth/token")) return method.equals("POST") ? token(parseForm(body), auth) : notFound();
        if (path.equals("/uaa/mfa") && method.equals("GET")) return mfa(first(q, "username"));
        if (path.equals("/uaa/password/reset") && method.equals("POST")) return passwordReset(new JSONObject(body));
        if (path.equals("/api/mobile-error/logout") && method.equals("POST")) {
            logoutReports.add(new JSONObject(body));
            return ok();
        }

        User u = bearer(auth);
        if (u == null) return unauthorized();
        Org org = orgs.get(u.organization.toLowerCase(Locale.ROOT));

        if (path.equals("/uaa/me") && method.equals("GET")) {
            JSONArray a = new JSONArray();
            for (String r : u.roles) a.put(new JSONObject().put("authority", r));
            return ok(new JSONObject().put("name", u.key()).put("authorities", a));
        }
        if (path.equals("/uaa/tenants/configuration") && method.equals("GET")) {
            return ok(new JSONObject().put("realtimeMultipunchingOn", org.realtimeMultipunchingOn)
                    .put("historyWorknumberPunchHours", org.historyWorknumberPunchHours));
        }
        if (path.equals("/uaa/password") && method.equals("POST")) return changePassword(u, new JSONObject(body));
        if (path.equals("/api/current-user")) {
            if (method.equals("PUT")) {
                String lang = new JSONObject(body).optString("language");
                if (!lang.equals("FI") && !lang.equals("SE") && !lang.equals("EN")) {
                    return validation("language", "Unknown language");
                }
                u.language = lang;
            } else if (!method.equals("GET")) {
                return notFound();
            }
            return ok(new JSONObject().put("username", u.key()).put("status", status(u)).put("realName", u.realName)
                    .put("phoneNumber", u.phoneNumber).put("email", u.email).put("language", u.language));
        }
        if (path.equals("/api/buttonNames") && method.equals("GET")) return ok(buttonList(u, false));
        if (path.equals("/api/buttonNames/favourites") && method.equals("GET")) return ok(buttonList(u, true));
        if (path.equals("/api/balance") && method.equals("GET")) {
            return ok(new JSONObject().put("balance", cumulativeBalance(u, day(System.currentTimeMillis(), TimeZone.getDefault()))));
        }
        if (path.equals("/api/incoming-punches") && method.equals("POST")) return incomingPunches(u, new JSONObject(body));
        if (path.equals("/api/punches/all") && method.equals("GET")) return allPunches(u, q);
        if (path.equals("/api/punch-correction") && (method.equals("POST") || method.equals("PUT"))) {
            return correction(u, method, new JSONObject(body));
        }
        if (path.startsWith("/api/punch-correction/") && method.equals("DELETE")) {
            Punch p = find(u.punches, decode(path.substring("/api/punch-correction/".length())));
            if (p == null) return notFound();
            u.punches.remove(p);
            u.corrections.add(new JSONObject().put("action", "DELETE").put("punchId", p.id));
            return ok();
        }
        if (path.equals("/api/re-sync") && method.equals("POST")) {
            String d = new JSONObject(body).optString("date");
            return parseDay(d) == null ? errors("Invalid date: " + d) : ok();
        }
        if (path.equals("/api/daily-sums") && method.equals("GET")) return dailySums(u, q.get("date"));
        if (path.equals("/api/favorite-worknumber-punch") && method.equals("GET")) {
            JSONArray a = new JSONArray();
            for (Map.Entry<String, String> e : u.favoriteWorkNumbers.entrySet()) {
                a.put(new JSONObject().put("workNumber", e.getKey()).put("name", e.getValue()));
            }
            return ok(new JSONObject().put("userFavoriteWorkNumbers", a));
        }
        if (path.equals("/api/favorite-worknumber-punch/list") && method.equals("POST")) {
            JSONArray a = new JSONObject(body).getJSONArray("favoriteWorkNumbers");
            for (int i = 0; i < a.length(); i++) {
                JSONObject f = a.getJSONObject(i);
                u.favoriteWorkNumbers.put(f.getString("workNumber"), f.optString("name"));
            }
            return ok();
        }
        if (path.equals("/api/incoming-worknumber-punch/list") && method.equals("POST")) {
            return incomingWorkNumberPunches(u, new JSONObject(body));
        }
        if (path.equals("/api/worknumber/punches") && method.equals("GET")) return workNumberPunchList(u, q);
        if (path.startsWith("/api/worknumber-punch-correction/") && method.equals("DELETE")) {
            String id = decode(path.substring("/api/worknumber-punch-correction/".length()));
            for (WorkNumberPunch w : u.workNumberPunches) {
                if (w.id.equals(id)) {
                    u.workNumberPunches.remove(w);
                    return ok();
                }
            }
            return notFound();
        }
        if (path.equals("/api/incoming-future-punches") && method.equals("POST")) return incomingFuturePunches(u, new JSONObject(body));
        if (path.startsWith("/api/future-punch-correction/") && method.equals("DELETE")) {
            Punch p = find(u.futurePunches, decode(path.substring("/api/future-punch-correction/".length())));
            if (p == null) return notFound();
            u.futurePunches.remove(p);
            return ok();
        }
        if (path.equals("/api/feedback") && method.equals("POST")) {
            feedback.add(new JSONObject(body).put("username", u.key()));
            return ok();
        }
        if (path.equals("/api/notification")) {
            if (method.equals("POST")) {
                String id = new JSONObject(body).optString("registrationId");
                if (id.isEmpty()) return validation("registrationId", "may not be empty");
                u.pushRegistrations.add(id);
                return ok();
            }
            if (method.equals("DELETE")) {
                return u.pushRegistrations.remove(first(q, "registrationId")) ? ok() : notFound();
            }
        }
        return notFound();
    }

    // ---------------------------------------------------------------- /uaa

    private Reply token(Map<String, List<String>> form, String auth) throws JSONException {
        String client = basicUser(auth);
        if (!"CLIENT_ID:CLIENT_SECRET".equals(client) && !"YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".equals(client)) {
            return new Reply(401, new JSONObject().put("error", "unauthorized").put("error_description", "Bad client credentials"));
        }
        String grant = first(form, "grant_type");
        User u;
        if ("password".equals(grant)) {
            u = user(first(form, "username"));
            if (u == null || !u.password.equals(first(form, "password"))) {
                return new Reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad credentials"));
            }
            if (u.mfaEnabled && !u.mfaCode.equals(first(form, "code"))) {
                return new Reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid MFA code"));
            }
        } else if ("refresh_token".equals(grant)) {
            // A refresh token works once: it is removed here, and the reply carries a new one.
            u = refreshTokens.remove(String.valueOf(first(form, "refresh_token")));
            if (u == null) {
                return new Reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token"));
            }
        } else {
            return new Reply(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        // expires_in is stated, but these access tokens never lapse with time; only
        // expireAccessTokens ends them.
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, u);
        refreshTokens.put(refresh, u);
        return ok(new JSONObject().put("access_token", access).put("token_type", "bearer").put("refresh_token", refresh)
                .put("expires_in", 3599).put("scope", "read write").put("jti", UUID.randomUUID().toString()));
    }

    private Reply mfa(String username) throws JSONException {
        User u = user(username);
        // an unknown user is answered like one without MFA; the login then fails
        return ok(new JSONObject().put("mfaEnabled", String.valueOf(u != null && u.mfaEnabled)));
    }

    private Reply changePassword(User u, JSONObject b) throws JSONException {
        if (!u.password.equals(b.optString("oldPassword"))) {
            return validation("oldPassword", "The current password is incorrect");
        }
        String p = b.optString("newPassword");
        if (p.length() < 8 || !p.matches(".*[A-Za-z].*") || !p.matches(".*[0-9].*")) {
            return validation("newPassword", "The password did not match the password policy");
        }
        u.password = p;
        return ok();
    }

    private Reply passwordReset(JSONObject b) throws JSONException {
        String org = b.optString("tenantIdentifier").replaceAll("\\s", "");
        return user(org + "#" + b.optString("email").replaceAll("\\s", "")) != null ? ok()
                : validation("email", "Unknown organization or email");
    }

    // ---------------------------------------------------------------- punches

    private Reply incomingPunches(User u, JSONObject b) throws JSONException {
        JSONArray a = b.getJSONArray("punches");
        JSONArray errs = new JSONArray();
        List<Punch> accepted = new ArrayList<Punch>();
        Set<String> ids = new LinkedHashSet<String>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Punch p = new Punch();
            p.id = j.optString("id");
            p.buttonId = j.optString("buttonId");
            Long t = parseTime(j.optString("punchTime"));
            String rt = j.optString("returnTime");
            p.returnTime = parseTime(rt);
            p.multiPunch = "true".equals(j.optString("multiPunch"));
            String k = "punches[" + i + "]";
            if (p.id.isEmpty() || find(u.punches, p.id) != null || !ids.add(p.id)) {
                errs.put(error(k + ".id", "Punch ID already added"));
            } else if (button(p.buttonId) == null) {
                errs.put(error(k + ".buttonId", "Button does not exist"));
            } else if (t == null) {
                errs.put(error(k + ".punchTime", "Invalid punch time"));
            } else if (!rt.isEmpty() && p.returnTime == null) {
                errs.put(error(k + ".returnTime", "Invalid return time"));
            } else {
                p.time = t;
                p.offline = now - t > OFFLINE_AFTER_MS;
                accepted.add(p);
            }
        }
        if (errs.length() > 0) return validation(errs);
        u.punches.addAll(accepted);
        for (Punch p : sorted(accepted)) p.message = responseMessage(u, p);
        return ok();
    }

    private Reply allPunches(User u, Map<String, List<String>> q) throws JSONException {
        String tzId = first(q, "timeZone");
        // An unknown zone id gives GMT from TimeZone.getTimeZone, not an error.
        TimeZone tz = tzId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tzId);
        String from = first(q, "from"), to = first(q, "to");
        if (parseDay(from) == null || parseDay(to) == null) return errors("from and to must be yyyy-MM-dd");
        TreeMap<String, JSONArray> days = new TreeMap<String, JSONArray>();
        for (Punch p : sorted(u.punches)) {
            String d = day(p.time, tz);
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) add(days, d, punchJson(u, p, tz));
        }
        // future punches are always all included: the app drops its local ones on every fetch
        for (Punch p : sorted(u.futurePunches)) add(days, day(p.time, tz), punchJson(u, p, tz));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : days.entrySet()) {
            out.put(new JSONObject().put("date", e.getKey()).put("punches", e.getValue()));
        }
        return ok(new JSONObject().put("punches", out));
    }

    private Reply correction(User u, String method, JSONObject b) throws JSONException {
        String id = b.optString("punchId");
        Long t = parseTime(b.optString("newPunchTime"));
        Punch p = find(u.punches, id);
        if (method.equals("POST") && (id.isEmpty() || p != null)) return validation("punchId", "Punch ID already added");
        if (method.equals("PUT") && p == null) return notFound();
        if (button(b.optString("buttonId")) == null) return validation("buttonId", "Button does not exist");
        if (t == null) return validation("newPunchTime", "Invalid punch time");
        if (p == null) {
            p = new Punch();
            p.id = id;
            u.punches.add(p);
        }
        p.time = t;
        p.buttonId = b.optString("buttonId");
        p.comment = b.optString("comment");
        p.multiPunch = "true".equals(b.optString("multiPunch"));
        p.corrected = true;
        p.message = responseMessage(u, p);
        u.corrections.add(new JSONObject(b.toString()).put("action", method));
        return ok();
    }

    private Reply incomingFuturePunches(User u, JSONObject b) throws JSONException {
        JSONArray a = b.getJSONArray("futurePunches");
        JSONArray errs = new JSONArray();
        List<Punch> accepted = new ArrayList<Punch>();
        Set<String> days = new LinkedHashSet<String>();
        for (Punch f : u.futurePunches) days.add(day(f.time, TimeZone.getDefault()));
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Punch p = new Punch();
            p.future = true;
            p.id = j.optString("id");
            p.buttonId = j.optString("buttonId");
            Long t = parseTime(j.optString("punchTime"));
            p.returnTime = parseTime(j.optString("returnTime"));
            String k = "futurePunches[" + i + "]";
            if (p.id.isEmpty() || find(u.futurePunches, p.id) != null || find(u.punches, p.id) != null) {
                errs.put(error(k + ".id", "Punch ID already added"));
            } else if (button(p.buttonId) == null) {
                errs.put(error(k + ".buttonId", "Button does not exist"));
            } else if (t == null) {
                errs.put(error(k + ".punchTime", "Invalid punch time"));
            } else if (!days.add(day(t, TimeZone.getDefault()))) {
                errs.put(error(k + ".punchTime", "Cannot punch for a day with existing future punch"));
            } else {
                p.time = t;
                accepted.add(p);
            }
        }
        if (errs.length() > 0) return validation(errs);
        u.futurePunches.addAll(accepted);
        return ok();
    }

    private JSONObject punchJson(User u, Punch p, TimeZone tz) throws JSONException {
        JSONObject button = new JSONObject().put("id", p.buttonId);
        JSONObject bj = button(p.buttonId);
        if (bj != null) button.put("buttonText", buttonText(bj, u.language)).put("buttonNumber", bj.optString("buttonNumber"));
        return new JSONObject().put("id", p.id).put("button", button).put("punchTime", format(p.time, tz))
                .put("returnTime", p.returnTime == null ? JSONObject.NULL : format(p.returnTime, tz))
                .put("punchResponseMessage", p.message).put("corrected", p.corrected).put("generated", false)
                .put("offline", p.offline).put("multiPunch", p.multiPunch).put("futurePunch", p.future)
                .put("comment", p.comment);
    }

    // ---------------------------------------------------------------- work-number punches

    private Reply incomingWorkNumberPunches(User u, JSONObject b) throws JSONException {
        JSONArray a = b.getJSONArray("worknumberPunches");
        JSONArray errs = new JSONArray();
        List<WorkNumberPunch> accepted = new ArrayList<WorkNumberPunch>();
        Set<Long> times = new LinkedHashSet<Long>();
        for (WorkNumberPunch w : u.workNumberPunches) times.add(w.time);
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            String k = "worknumberPunches[" + i + "]";
            String pt = j.optString("punchTime");
            Long t = parseTime(pt);
            WorkNumberPunch w = new WorkNumberPunch();
            w.id = j.optString("id");
            w.workNumber = j.optString("workNumber");
            w.duration = j.optString("duration");
            w.amount = j.optString("amount");
            if (t == null) {
                errs.put(error(k + ".punchTime", "Invalid punch time").put("rejectedValue", pt));
            } else if (!times.add(t)) {
                errs.put(error(k + ".punchTime", "Work number punch already exists for this time").put("rejectedValue", pt));
            } else if (w.id.isEmpty() || w.workNumber.isEmpty() || !w.duration.matches("\\d{2}:\\d{2}:\\d{2}")) {
                errs.put(error(k, "id, workNumber and duration (HH:mm:ss) are required").put("rejectedValue", pt));
            } else {
                w.time = t;
                accepted.add(w);
            }
        }
        if (errs.length() > 0) return validation(errs);
        u.workNumberPunches.addAll(accepted);
        return ok();
    }

    private Reply workNumberPunchList(User u, Map<String, List<String>> q) throws JSONException {
        String from = first(q, "from"), to = first(q, "to");
        if (parseDay(from) == null || parseDay(to) == null) return errors("from and to must be yyyy-MM-dd");
        TreeMap<String, JSONArray> days = new TreeMap<String, JSONArray>();
        for (WorkNumberPunch w : sortedWn(u.workNumberPunches)) {
            String d = day(w.time, TimeZone.getDefault());
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) add(days, d, workNumberJson(u, w));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : days.entrySet()) {
            out.put(new JSONObject().put("date", e.getKey()).put("workNumberPunches", e.getValue()));
        }
        return ok(new JSONObject().put("workNumberPunches", out));
    }

    private JSONObject workNumberJson(User u, WorkNumberPunch w) throws JSONException {
        String name = orgs.get(u.organization.toLowerCase(Locale.ROOT)).workNumbers.get(w.workNumber);
        if (name == null) name = u.favoriteWorkNumbers.get(w.workNumber);
        return new JSONObject().put("id", w.id).put("workNumber", w.workNumber).put("name", name == null ? "" : name)
                .put("punchTime", format(w.time, TimeZone.getDefault())).put("duration", w.duration).put("amount", w.amount);
    }

    // ---------------------------------------------------------------- sums and balance

    /** Work time in seconds per day (default time zone) for every day with at least one punch. */
    private TreeMap<String, Long> workTimes(User u) throws JSONException {
        TreeMap<String, List<Punch>> byDay = new TreeMap<String, List<Punch>>();
        for (Punch p : sorted(u.punches)) {
            String d = day(p.time, TimeZone.getDefault());
            if (!byDay.containsKey(d)) byDay.put(d, new ArrayList<Punch>());
            byDay.get(d).add(p);
        }
        TreeMap<String, Long> out = new TreeMap<String, Long>();
        for (Map.Entry<String, List<Punch>> e : byDay.entrySet()) {
            long worked = 0, open = -1;
            for (Punch p : e.getValue()) {
                JSONObject b = button(p.buttonId);
                boolean in = b != null && "10".equals(b.optString("buttonNumber"));
                if (in) {
                    if (open < 0) open = p.time;
                } else if (open >= 0) {
                    worked += p.time - open;
                    open = -1;
                }
            }
            out.put(e.getKey(), worked / 1000);
        }
        return out;
    }

    private long cumulativeBalance(User u, String upTo) throws JSONException {
        long sum = 0;
        for (Map.Entry<String, Long> e : workTimes(u).entrySet()) {
            if (e.getKey().compareTo(upTo) <= 0) sum += e.getValue() - NORMAL_DAY;
        }
        return sum;
    }

    private Reply dailySums(User u, List<String> dates) throws JSONException {
        if (dates == null || dates.isEmpty() || dates.size() > 98) return errors("between 1 and 98 date parameters");
        TreeMap<String, Long> work = workTimes(u);
        JSONObject out = new JSONObject();
        for (String d : dates) {
            if (parseDay(d) == null) return errors("Invalid date: " + d);
            Long w = work.get(d);
            if (w == null) continue;
            JSONArray sums = new JSONArray();
            if (w > 0) sums.put(new JSONObject().put("dailySum", w).put("codeName", "Normal work").put("worktimeType", "NORMAL_WORK"));
            out.put(d, new JSONObject().put("date", d).put("balance", cumulativeBalance(u, d)).put("dailySums", sums)
                    .put("worktime", w).put("overtime", Math.max(0, w - OVERTIME_AFTER)));
        }
        return ok(new JSONObject().put("dailySums", out));
    }

    // ---------------------------------------------------------------- users, buttons, status

    private JSONObject buttonList(User u, boolean favouritesOnly) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject b : buttons) {
            if (favouritesOnly && !b.optBoolean("favourite")) continue;
            a.put(new JSONObject().put("id", b.getString("id")).put("buttonText", buttonText(b, u.language))
                    .put("returnTimeEnabled", String.valueOf(b.optBoolean("returnTimeEnabled")))
                    .put("number", b.getString("number")).put("buttonNumber", b.getString("buttonNumber"))
                    .put("buttonGroupIdentity", b.getString("buttonGroupIdentity")));
        }
        return new JSONObject().put("buttons", a);
    }

    private static String buttonText(JSONObject b, String language) throws JSONException {
        JSONObject t = b.optJSONObject("buttonText");
        if (t == null) return b.optString("buttonText");
        return t.has(language) ? t.getString(language) : t.optString("EN");
    }

    private JSONObject button(String id) throws JSONException {
        for (JSONObject b : buttons) if (b.getString("id").equals(id)) return b;
        return null;
    }

    private String responseMessage(User u, Punch p) throws JSONException {
        boolean in = false;
        String day = day(p.time, TimeZone.getDefault());
        for (Punch o : sorted(u.punches)) {
            if (o != p && o.time <= p.time && day(o.time, TimeZone.getDefault()).equals(day)) {
                in = button(o.buttonId).optString("buttonGroupIdentity").equals("IN");
            }
        }
        String group = button(p.buttonId).optString("buttonGroupIdentity");
        return (group.equals("IN") && in) || (group.equals("OUT") && !in) ? "WRONG_DRIECTION" : "OK";
    }

    private String status(User u) throws JSONException {
        Punch latest = null;
        long now = System.currentTimeMillis();
        for (Punch p : u.punches) if (p.time <= now && (latest == null || p.time >= latest.time)) latest = p;
        JSONObject b = latest == null ? null : button(latest.buttonId);
        return b == null ? u.status : buttonText(b, u.language);
    }

    /** The user named "organization#email" (case-insensitive, whitespace ignored), or null. */
    private User user(String name) {
        if (name == null) return null;
        String n = name.replaceAll("\\s", "");
        for (User u : users) if (u.key().equalsIgnoreCase(n)) return u;
        return null;
    }

    private User userOrFail(String name) {
        User u = user(name);
        if (u == null) throw new IllegalArgumentException("no user " + name + " in " + DATA_RESOURCE);
        return u;
    }

    private User bearer(String auth) {
        // HTTP takes auth scheme names case-insensitively; here only "Bearer " with this exact
        // case matches.
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return accessTokens.get(auth.substring(7).trim());
    }

    private static String basicUser(String auth) {
        // Only "Basic " with this exact case matches, though HTTP scheme names are
        // case-insensitive.
        if (auth == null || !auth.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Punch find(List<Punch> list, String id) {
        for (Punch p : list) if (p.id.equals(id)) return p;
        return null;
    }

    private static List<Punch> sorted(List<Punch> list) {
        List<Punch> s = new ArrayList<Punch>(list);
        Collections.sort(s, new Comparator<Punch>() {
            public int compare(Punch a, Punch b) { return Long.compare(a.time, b.time); }
        });
        return s;
    }

    private static List<WorkNumberPunch> sortedWn(List<WorkNumberPunch> list) {
        List<WorkNumberPunch> s = new ArrayList<WorkNumberPunch>(list);
        Collections.sort(s, new Comparator<WorkNumberPunch>() {
            public int compare(WorkNumberPunch a, WorkNumberPunch b) { return Long.compare(a.time, b.time); }
        });
        return s;
    }

    private static void add(Map<String, JSONArray> days, String day, JSONObject item) {
        if (!days.containsKey(day)) days.put(day, new JSONArray());
        days.get(day).put(item);
    }

    private static List<JSONObject> copies(List<JSONObject> list) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject j : list) out.add(new JSONObject(j.toString()));
        return out;
    }

    private static final String[] TIME_PATTERNS = {
            TIME_PATTERN, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    /** Milliseconds of an ISO time with offset (+0200, +02:00 or Z; with or without millis), or null. */
    private static Long parseTime(String s) {
        if (s == null || s.isEmpty()) return null;
        for (String pattern : TIME_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.getTime();
        }
        return null;
    }

    private static String format(long time, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(TIME_PATTERN, Locale.ROOT);
        f.setTimeZone(tz);
        return f.format(new Date(time));
    }

    private static String day(long time, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(tz);
        return f.format(new Date(time));
    }

    private static Date parseDay(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        return pos.getIndex() == s.length() ? d : null;
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!out.containsKey(k)) out.put(k, new ArrayList<String>());
            out.get(k).add(v);
        }
        return out;
    }

    private static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
