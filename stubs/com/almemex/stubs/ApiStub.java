// A stand-in for the provider's API server (the /v1/ REST API), for tests and the start only.
// State lives in memory and every reply is computed from it. Nothing is ever bought here: an account
// is paid only when a test calls markPaid. Run alone: java -cp <test class path> com.almemex.stubs.ApiStub PORT
package com.almemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiStub {
    public static final String[] DEFAULT_SERVERS = {"de-1,Frankfurt,DE,true,40", "nl-1,Amsterdam,NL,true,20", "fi-1,Helsinki,FI,false,5"};
    static final int TRIAL_DAYS = 3, TRIAL_LIMIT_GB = 5;

    static final class Account { String id, email, passwordHash, createdAt, trialEndsAt, paidUntil; }
    static final class Session { Account account; String access, refresh; }
    static final class Device { String id, name, platform, key, status = "active", memberId, serverId, address, token; Account account; }
    static final class Member { String id, label; Account account; }
    static final class Invite { String id, token, label, expiresAt; Account account; }
    static final class Server { String id, name, country, key; boolean healthy; int load, port; }
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final HttpServer http;
    private final int deviceLimit;
    private final List<Server> servers = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>(); // by email
    private final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Set<String> trialKeys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int counter = 1;
    private Long bootstrapIssuedAt; // null: now

    private ApiStub(int port, int deviceLimit, String... serverSpecs) throws IOException {
        this.deviceLimit = deviceLimit;
        for (String spec : serverSpecs) {
            String[] f = spec.split(",");
            Server s = new Server();
            s.id = f[0]; s.name = f[1]; s.country = f[2]; s.healthy = Boolean.parseBoolean(f[3]); s.load = Integer.parseInt(f[4]);
            s.key = Base64.getEncoder().encodeToString(sha256("server:" + s.id));
            s.port = 51820 + servers.size();
            servers.add(s);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts with a device limit of 5 and {@link #DEFAULT_SERVERS}; port 0 picks a free port. */
    public static ApiStub start(int port) throws IOException { return start(port, 5, DEFAULT_SERVERS); }

    /** Each server is "id,name,country,healthy,load". */
    public static ApiStub start(int port, int deviceLimit, String... servers) throws IOException {
        return new ApiStub(port, deviceLimit, servers);
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }

    // Test hooks: only a test marks an account paid, ends a trial, or invalidates tokens.
    public synchronized void markPaid(String email) { account(email).paidUntil = iso(Instant.now().plus(Duration.ofDays(30))); }
    public synchronized void expireTrial(String email) { account(email).trialEndsAt = iso(Instant.now().minusSeconds(1)); }
    /** Access tokens stop working; refresh tokens still do. */
    public synchronized void expireAccessTokens(String email) { byAccess.values().removeIf(s -> s.account == account(email)); }
    public synchronized void revokeTokens(String email) {
        byAccess.values().removeIf(s -> s.account == account(email));
        byRefresh.values().removeIf(s -> s.account == account(email));
    }

    /** Later bootstrap snapshots say they were issued at this epoch second (null: now). */
    public synchronized void issueBootstrapAt(Long epochSecond) { bootstrapIssuedAt = epochSecond; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int limit = args.length > 1 ? Integer.parseInt(args[1]) : 5;
        String[] specs = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : DEFAULT_SERVERS;
        System.out.println("API stand-in on " + start(port, limit, specs).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) { reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), body, token).toString(); }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.code, "message", f.getMessage()).toString();
        } catch (Exception e) {
            status = 400;
            reply = obj("error", "bad_request", "message", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object route(String r, JSONObject b, String token) {
        String id;
        switch (r) {
            case "POST /v1/auth/register": {
                String email = b.optString("email").trim().toLowerCase();
                if (email.isEmpty() || b.optString("password").isEmpty()) throw new Fail(400, "invalid_request", "Email and password are required");
                if (accounts.containsKey(email)) throw new Fail(409, "email_taken", "Email is already registered");
                Account a = new Account();
                a.id = next("acc"); a.email = email; a.passwordHash = hash(b.optString("password")); a.createdAt = iso(Instant.now());
                accounts.put(email, a);
                return newSession(a);
            }
            case "POST /v1/auth/login": {
                Account a = accounts.get(b.optString("email").trim().toLowerCase());
                if (a == null || !a.passwordHash.equals(hash(b.optString("password")))) throw new Fail(401, "invalid_credentials", "Invalid email or password");
                return newSession(a);
            }
            case "POST /v1/auth/refresh": {
                Session s = byRefresh.remove(b.optString("refreshToken"));
                if (s == null) throw new Fail(401, "invalid_token", "Refresh token is invalid or revoked");
                byAccess.remove(s.access);
                return newSession(s.account);
            }
            case "POST /v1/auth/logout": {
                Session s = byAccess.remove(token);
                if (s != null) byRefresh.remove(s.refresh);
                else caller(token).token = null; // a family device's token
                return obj();
            }
            case "GET /v1/me": return me(caller(token).account);
            case "POST /v1/trial/start": return startTrial(accountOnly(token), b.optString("deviceId"));
            case "POST /v1/devices": {
                Account a = accountOnly(token);
                return json(addDevice(a, null, b.optString("name"), b.optString("platform"), b.optString("wgPublicKey")));
            }
            case "GET /v1/devices": {
                Account a = accountOnly(token);
                JSONArray list = new JSONArray();
                devices.values().stream().filter(d -> d.account == a).forEach(d -> list.put(json(d)));
                return obj("devices", list);
            }
            case "GET /v1/servers": {
                Device c = caller(token);
                Account a = c.account; // an account (not its family devices) whose trial ended unpaid gets no list
                if (c.id == null && a.trialEndsAt != null && expired(a.trialEndsAt) && (a.paidUntil == null || expired(a.paidUntil)))
                    throw new Fail(403, "entitlement_required", "The trial has ended; a paid subscription is required");
                JSONArray list = new JSONArray();
                for (Server s : servers) list.put(obj("id", s.id, "name", s.name, "country", s.country, "healthy", s.healthy, "load", s.load));
                return obj("servers", list);
            }
            case "GET /v1/bootstrap": return bootstrap();
            case "GET /v1/family/members": {
                Account a = accountOnly(token);
                JSONArray list = new JSONArray();
                for (Member m : members.values()) {
                    if (m.account != a) continue;
                    JSONArray ds = new JSONArray();
                    devices.values().stream().filter(d -> m.id.equals(d.memberId)).forEach(d -> ds.put(json(d)));
                    list.put(obj("id", m.id, "label", m.label, "status", "active", "devices", ds));
                }
                return obj("members", list);
            }
            case "POST /v1/family/invites": {
                Invite i = new Invite();
                i.account = accountOnly(token);
                i.id = next("inv"); i.token = randomToken(); i.label = b.optString("memberLabel");
                i.expiresAt = iso(Instant.now().plus(Duration.ofDays(7)));
                invites.put(i.id, i);
                return json(i);
            }
            case "GET /v1/family/invites": {
                Account a = accountOnly(token);
                JSONArray list = new JSONArray();
                invites.values().stream().filter(i -> i.account == a && !expired(i.expiresAt)).forEach(i -> list.put(json(i)));
                return obj("invites", list);
            }
            case "POST /v1/family/invites/accept": return accept(b);
        }
        if ((id = match("DELETE /v1/devices/([^/]+)", r)) != null) {
            ownDevice(accountOnly(token), id).status = "revoked";
            return obj();
        }
        if ((id = match("GET /v1/devices/([^/]+)/config", r)) != null) return config(deviceFor(token, id));
        if ((id = match("POST /v1/devices/([^/]+)/reassign", r)) != null) {
            Device d = deviceFor(token, id);
            config(d); // the same checks as a config fetch
            String serverId = b.isNull("serverId") ? null : b.optString("serverId");
            d.serverId = serverId == null ? leastLoaded().id : servers.stream().filter(s -> s.id.equals(serverId)).findFirst()
                    .orElseThrow(() -> new Fail(404, "server_not_found", "Unknown server")).id;
            return config(d);
        }
        if ((id = match("DELETE /v1/family/members/([^/]+)", r)) != null) {
            Member m = members.get(id);
            if (m == null || m.account != accountOnly(token)) throw new Fail(404, "not_found", "Unknown member");
            members.remove(m.id);
            devices.values().stream().filter(d -> m.id.equals(d.memberId)).forEach(d -> d.status = "revoked");
            return obj();
        }
        if ((id = match("DELETE /v1/family/invites/([^/]+)", r)) != null) {
            Invite i = invites.get(id);
            if (i == null || i.account != accountOnly(token)) throw new Fail(404, "not_found", "Unknown invite");
            invites.remove(id);
            return obj();
        }
        throw new Fail(404, "not_found", "No route " + r);
    }

    private JSONObject newSession(Account a) {
        Session s = new Session();
        s.account = a; s.access = randomToken(); s.refresh = randomToken();
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return obj("accessToken", s.access, "refreshToken", s.refresh, "account", obj("id", a.id, "email", a.email));
    }

    /** A family device by its device token, or for an account session a blank Device (id null) holding the account. */
    private Device caller(String token) {
        Session s = token == null ? null : byAccess.get(token);
        if (s != null) { Device none = new Device(); none.account = s.account; return none; }
        for (Device d : devices.values()) if (token != null && token.equals(d.token)) return d;
        throw new Fail(401, "unauthorized", "Missing, unknown or revoked token");
    }

    private Account accountOnly(String token) {
        Device c = caller(token);
        if (c.id != null) throw new Fail(403, "forbidden", "Not allowed for a family device");
        return c.account;
    }

    private Device ownDevice(Account a, String id) {
        Device d = devices.get(id);
        if (d == null || d.account != a) throw new Fail(404, "not_found", "Unknown device");
        return d;
    }

    /** A family device may only use its own id; an account any of its devices. */
    private Device deviceFor(String token, String id) {
        Device c = caller(token);
        if (c.id != null && !c.id.equals(id)) throw new Fail(403, "forbidden", "Not this device");
        return ownDevice(c.account, id);
    }

    private JSONObject me(Account a) {
        boolean paid = a.paidUntil != null && !expired(a.paidUntil);
        boolean trial = a.trialEndsAt != null && !expired(a.trialEndsAt);
        return obj("id", a.id, "email", a.email, "createdAt", a.createdAt, "access", paid ? "active_paid" : trial ? "active_trial" : "none",
                "premium", obj("active", paid, "plan", paid ? "monthly" : null, "expiresAt", a.paidUntil),
                "trial", a.trialEndsAt == null ? null : obj("status", trial ? "active" : "expired", "endsAt", a.trialEndsAt,
                        "bytesUsed", 0, "usageLimitGb", TRIAL_LIMIT_GB));
    }

    private JSONObject startTrial(Account a, String deviceId) {
        Device d = ownDevice(a, deviceId);
        if (a.paidUntil != null && !expired(a.paidUntil)) throw new Fail(409, "already_paid", "The account is already paid");
        if (a.trialEndsAt != null) throw new Fail(409, "trial_already_used", "This account has already used its trial");
        if (!trialKeys.add(d.key)) throw new Fail(409, "trial_device_used", "This device has already used a trial");
        a.trialEndsAt = iso(Instant.now().plus(Duration.ofDays(TRIAL_DAYS)));
        return me(a);
    }

    private Device addDevice(Account a, String memberId, String name, String platform, String key) {
        if (key.isEmpty()) throw new Fail(400, "invalid_request", "wgPublicKey is required");
        if (devices.values().stream().filter(d -> d.account == a && !d.status.equals("revoked")).count() >= deviceLimit)
            throw new Fail(403, "device_limit", "Device limit reached");
        Device d = new Device();
        d.id = next("dev"); d.account = a; d.memberId = memberId; d.name = name; d.platform = platform; d.key = key;
        d.address = "10.8." + (counter / 250) + "." + (counter % 250 + 2) + "/32";
        devices.put(d.id, d);
        return d;
    }

    private JSONObject config(Device d) {
        if (d.status.equals("revoked")) throw new Fail(403, "revoked", "This device has been revoked");
        Account a = d.account;
        boolean entitled = d.memberId != null && members.containsKey(d.memberId)
                || a.paidUntil != null && !expired(a.paidUntil) || a.trialEndsAt != null && !expired(a.trialEndsAt);
        if (!entitled) throw new Fail(403, "entitlement_required", "An active trial or paid subscription is required");
        if (d.serverId == null) d.serverId = leastLoaded().id;
        Server s = servers.stream().filter(x -> x.id.equals(d.serverId)).findFirst().orElseThrow();
        String conf = "[Interface]\nPrivateKey = __CLIENT_PRIVATE_KEY__\nAddress = " + d.address + "\nDNS = 10.8.0.1\n\n"
                + "[Peer]\nPublicKey = " + s.key + "\nEndpoint = 127.0.0.1:" + s.port + "\nAllowedIPs = 0.0.0.0/0, ::/0\n";
        JSONObject profile = obj("id", "wg-" + s.id, "transport", "wireguard", "priority", 100,
                "endpoint", obj("host", "127.0.0.1", "port", s.port), "publicKey", s.key, "address", d.address, "dns", "10.8.0.1",
                "config", conf, "requireKillSwitch", true, "requireTunnelDns", true);
        return obj("config", conf, "address", d.address, "node", obj("id", s.id, "name", s.name), "profiles", new JSONArray().put(profile));
    }

    private Server leastLoaded() {
        return servers.stream().filter(s -> s.healthy).min((x, y) -> x.load - y.load)
                .orElseThrow(() -> new Fail(503, "no_servers", "No healthy server"));
    }

    private JSONObject bootstrap() {
        JSONArray endpoints = new JSONArray();
        for (Server s : servers) if (s.healthy) endpoints.put(obj("host", "127.0.0.1", "port", s.port, "transport", "wg", "publicKey", s.key));
        return obj("version", 1, "issuedAt", bootstrapIssuedAt != null ? bootstrapIssuedAt : Instant.now().getEpochSecond(), "ttlDays", 7, "endpoints", endpoints,
                "apiHosts", obj("primary", baseUrl(), "fallbacks", new JSONArray()), "nonce", randomToken());
    }

    private JSONObject accept(JSONObject b) {
        Invite i = invites.values().stream().filter(x -> x.token.equals(b.optString("token"))).findFirst().orElse(null);
        if (i == null || expired(i.expiresAt)) throw new Fail(404, "invite_not_found", "The invite is unknown or expired");
        Member m = new Member();
        m.id = next("mem"); m.account = i.account;
        m.label = b.isNull("label") || b.optString("label").isEmpty() ? i.label : b.optString("label");
        Device d = addDevice(i.account, m.id, b.optString("name"), b.optString("platform"), b.optString("wgPublicKey"));
        d.token = randomToken();
        members.put(m.id, m);
        invites.remove(i.id);
        return obj("member", obj("id", m.id, "label", m.label, "status", "active"), "device", json(d), "deviceToken", d.token);
    }

    private static JSONObject json(Device d) {
        return obj("id", d.id, "name", d.name, "platform", d.platform, "wgPublicKey", d.key, "status", d.status, "familyMemberId", d.memberId);
    }

    private static JSONObject json(Invite i) {
        return obj("id", i.id, "token", i.token, "memberLabel", i.label, "expiresAt", i.expiresAt,
                "url", "https://app-links.example/invite?t=" + i.token, "deepLink", "almemex://family?token=" + i.token);
    }

    /** A JSON object from key, value pairs; a null value is written as JSON null. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private Account account(String email) {
        Account a = accounts.get(email.trim().toLowerCase());
        if (a == null) throw new IllegalArgumentException("No account " + email);
        return a;
    }

    private static String match(String regex, String r) {
        Matcher m = Pattern.compile(regex).matcher(r);
        return m.matches() ? m.group(1) : null;
    }

    private String next(String prefix) { return prefix + "-" + (counter++); }
    private String randomToken() { byte[] b = new byte[24]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private static String iso(Instant t) { return t.truncatedTo(ChronoUnit.SECONDS).toString(); }
    private static boolean expired(String iso) { return !Instant.parse(iso).isAfter(Instant.now()); }
    private static String hash(String password) { return Base64.getEncoder().encodeToString(sha256("pw:" + password)); }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
