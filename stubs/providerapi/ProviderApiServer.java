/* Stand-in for the VPN provider's HTTPS API server (not its code): the provider's server can't be had here. */
package providerapi;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The provider's API as the SDK calls it (rest/ApiInterface), on HTTPS at localhost. Everything it
 * answers is computed from its state: SDK keys, accounts, tokens, server lists, per-device keys
 * and plans, seeded from seed.json beside it (or a file given to {@link #main}).
 * <p>
 * Plans are billing, and billing answers unpaid: an order stays unpaid and an account has no
 * active product until {@link #markPaid} is called from Java by whoever runs the server.
 */
public class ProviderApiServer {
    static final long SHORT_TOKEN_SECONDS = 3600;
    static final long LONG_TOKEN_SECONDS = 30L * 24 * 3600;
    static final int FAILED_LOGINS_BEFORE_CAPTCHA = 3;
    private static final Gson GSON = new Gson();

    private final Seed seed;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> byShortToken = new HashMap<>();
    private final Map<String, Session> byLongToken = new HashMap<>();
    private final Map<String, String> deviceKeys = new HashMap<>();
    private int nextClientNo = 1000;
    private int nextProductId = 1;

    static class Seed {
        @SerializedName("sdk_keys") List<String> sdkKeys;
        @SerializedName("recommended") List<Object> recommended;
        @SerializedName("plans") List<Plan> plans;
        @SerializedName("accounts") List<SeedAccount> accounts;
        @SerializedName("servers") ServerList servers;
        @SerializedName("non_premium_servers") ServerList nonPremiumServers;
        @SerializedName("zt_servers") List<Server> ztServers;
    }

    static class Plan {
        @SerializedName("type") String type;
        @SerializedName("name") String name;
        @SerializedName("price") String price;
    }

    static class SeedAccount {
        @SerializedName("email") String email;
        @SerializedName("password") String password;
        @SerializedName("first_name") String firstName;
        @SerializedName("last_name") String lastName;
        @SerializedName("company_name") String companyName;
        @SerializedName("short_token") String shortToken;
        @SerializedName("short_token_expire_ts") long shortTokenExpireTs;
    }

    static class ServerList {
        @SerializedName("last_update") long lastUpdate;
        @SerializedName("list") List<Server> list;
    }

    static class Server {
        @SerializedName("name") String name;
        @SerializedName("ip") String ip;
        @SerializedName("country") String country;
    }

    static class Account {
        String email, password, firstName, lastName, companyName, clientId, clientNo;
        String adblock = "0";
        String pendingCaptcha;
        int failedLogins;
        boolean closed;
        long lastProductChange;
        final List<Map<String, Object>> products = new ArrayList<>();
        final List<String> orders = new ArrayList<>();
        final List<String> requests = new ArrayList<>();
    }

    static class Session {
        Account account;
        String shortToken, longToken;
        long shortExpire, longExpire;
    }

    static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body instanceof String ? (String) body : GSON.toJson(body);
        }
    }

    public ProviderApiServer(InputStream seedJson, int port, String keyStorePath, String keyStorePassword) throws Exception {
        seed = GSON.fromJson(new InputStreamReader(seedJson, StandardCharsets.UTF_8), Seed.class);
        for (SeedAccount sa : seed.accounts) {
            Account account = addAccount(sa.email, sa.password, sa.firstName, sa.lastName, sa.companyName);
            if (sa.shortToken != null) {
                Session session = newSession(account);
                byShortToken.remove(session.shortToken);
                session.shortToken = sa.shortToken;
                session.shortExpire = sa.shortTokenExpireTs;
                byShortToken.put(sa.shortToken, session);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keyStorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port given (0 picks a free one) with the seed beside this class. */
    public static ProviderApiServer start(int port, String keyStorePath, String keyStorePassword) throws Exception {
        try (InputStream seed = ProviderApiServer.class.getResourceAsStream("seed.json")) {
            return new ProviderApiServer(seed, port, keyStorePath, keyStorePassword);
        }
    }

    /** Runs on its own: port, PKCS12 key store, its password, and optionally a seed file. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 3) {
            try (InputStream seed = new FileInputStream(args[3])) {
                new ProviderApiServer(seed, port, args[1], args[2]);
            }
        } else {
            start(port, args[1], args[2]);
        }
        System.out.println("Provider API on https://localhost:" + port + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Billing's answer that the account has paid for a plan of this type: its oldest unpaid order
     * of that type (or a new one) becomes an active product. Only a caller's own Java call does it.
     */
    public synchronized void markPaid(String email, String planType) {
        Account account = accounts.get(email);
        Plan plan = plan(planType);
        if (account == null || plan == null) throw new IllegalArgumentException("No such account or plan");
        account.orders.remove(planType);
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("id", nextProductId++);
        product.put("name", plan.name);
        product.put("status", "Active");
        product.put("product_type", "1");
        long expires = now() + 30L * 24 * 3600;
        product.put("nextduedate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(expires * 1000)));
        product.put("expired_ts", expires);
        product.put("username", "vpn" + account.clientNo);
        product.put("password", token(12));
        account.products.add(product);
        account.lastProductChange = now();
    }

    /** Replaces a server list (premium or not) and stamps it as changed now. */
    public synchronized void replaceServers(boolean premium, List<Map<String, String>> servers) {
        ServerList list = premium ? seed.servers : seed.nonPremiumServers;
        list.list = GSON.fromJson(GSON.toJson(servers), new com.google.gson.reflect.TypeToken<List<Server>>() {}.getType());
        list.lastUpdate = Math.max(now(), list.lastUpdate + 1);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Plan plan(String type) {
        for (Plan plan : seed.plans) if (plan.type.equals(type)) return plan;
        return null;
    }

    private Account addAccount(String email, String password, String firstName, String lastName, String companyName) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        account.companyName = companyName;
        account.clientNo = Integer.toString(nextClientNo++);
        account.clientId = "cl" + account.clientNo;
        accounts.put(email, account);
        return account;
    }

    private Session newSession(Account account) {
        Session session = new Session();
        session.account = account;
        session.shortToken = token(24);
        session.longToken = token(32);
        session.shortExpire = now() + SHORT_TOKEN_SECONDS;
        session.longExpire = now() + LONG_TOKEN_SECONDS;
        byShortToken.put(session.shortToken, session);
        byLongToken.put(session.longToken, session);
        return session;
    }

    private void endSession(Session session) {
        byShortToken.remove(session.shortToken);
        byLongToken.remove(session.longToken);
    }

    /** The hour-spliced MD5 of an SDK key, as the SDK derives it for the current GMT hour. */
    static String timeKey(String key) {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        SimpleDateFormat day = new SimpleDateFormat("dd", Locale.US);
        SimpleDateFormat hour = new SimpleDateFormat("HH", Locale.US);
        day.setTimeZone(gmt);
        hour.setTimeZone(gmt);
        Date date = new Date();
        int h = Integer.parseInt(hour.format(date));
        String spliced = key.substring(0, h) + day.format(date) + hour.format(date) + key.substring(h);
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(spliced.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean knownKey(String csid) {
        if (csid == null) return false;
        for (String key : seed.sdkKeys) if (timeKey(key).equals(csid)) return true;
        return false;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static Map<String, Object> result(String result, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", result);
        if (message != null) body.put("message", message);
        return body;
    }

    private static Reply error(int status, String message) {
        return new Reply(status, result("error", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(body));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), params, bearer);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.body.startsWith("{") || reply.body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, Map<String, String> p, String bearer) {
        switch (path) {
            case "/api/public/install": return install(p.get("csid"));
            case "/api/public/packages": return bearer != null ? accountByToken(bearer) : passwordLogin(p);
            case "/api/public/mobilelogin": return mobileLogin(p.get("email"));
            case "/api/public/token_refresh": return refresh(bearer);
            case "/api/serverlist/": return new Reply(200, seed.servers.list);
            case "/api/non-premium-serverlist/": return new Reply(200, seed.nonPremiumServers.list);
            case "/api/public/timestamp-ip": return new Reply(200, Map.of("last_update", seed.servers.lastUpdate));
            case "/api/public/timestamp-ip/non-premium": return new Reply(200, Map.of("last_update", seed.nonPremiumServers.lastUpdate));
            case "/api/amapi/ResetPassword": return resetPassword(p);
            case "/api/amapi/AddClient": return addClient(p);
        }
        Session session = bearer == null ? null : byShortToken.get(bearer);
        if (session == null || session.shortExpire < now() || session.account.closed) {
            return error(401, "Invalid or expired token");
        }
        Account account = session.account;
        if (path.startsWith("/api/public/addkey/")) return addKey(account, path.substring("/api/public/addkey/".length()), p.get("deviceid"));
        switch (path) {
            case "/api/public/logout":
                endSession(session);
                return new Reply(200, result("success", null));
            case "/api/public/GetAdBlock": {
                Map<String, Object> body = result("success", null);
                body.put("adblock", account.adblock);
                return new Reply(200, body);
            }
            case "/api/public/SetAdBlock":
                if (!"0".equals(p.get("set")) && !"1".equals(p.get("set"))) return error(400, "set must be 0 or 1");
                account.adblock = p.get("set");
                return new Reply(200, result("success", null));
            case "/api/serverlist/zt": return new Reply(200, seed.ztServers);
            case "/api/public/cconf": return config(account, p);
            case "/api/public/acc_del": {
                String confirm = token(16);
                account.requests.add("delete:" + confirm);
                Map<String, Object> body = result("success", null);
                body.put("url", "https://localhost:" + getPort() + "/account/delete?confirm=" + confirm);
                return new Reply(200, body);
            }
        }
        if (!path.startsWith("/api/amapi/")) return error(404, "Not found");
        if (!knownKey(p.get("apikey"))) return error(403, "Invalid API key");
        switch (path) {
            case "/api/amapi/GetProducts": {
                Map<String, Object> body = result("success", null);
                body.put("products", seed.plans);
                return new Reply(200, body);
            }
            case "/api/amapi/NewProduct":
                if (plan(p.get("type")) == null) return error(400, "Unknown plan");
                account.orders.add(p.get("type"));
                return new Reply(200, result("success", "Order placed, awaiting payment"));
            case "/api/amapi/UpgradeProduct": {
                Map<String, Object> product = activeProduct(account, p.get("product_id"));
                Plan plan = plan(p.get("new_product_plan"));
                if (product == null) return error(400, "No active product");
                if (plan == null) return error(400, "Unknown plan");
                product.put("name", plan.name);
                account.lastProductChange = now();
                return new Reply(200, result("success", null));
            }
            case "/api/amapi/CancelRequest": {
                Map<String, Object> product = activeProduct(account, null);
                if (product == null) return error(400, "No active product");
                account.requests.add("cancel:" + p.get("type"));
                if ("immediate".equals(p.get("type"))) product.put("status", "Cancelled");
                return new Reply(200, result("success", null));
            }
            case "/api/amapi/CloseClient":
                account.closed = true;
                byShortToken.values().removeIf(s -> s.account == account);
                byLongToken.values().removeIf(s -> s.account == account);
                return new Reply(200, result("success", null));
        }
        return error(404, "Not found");
    }

    private Reply install(String csid) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (!knownKey(csid)) {
            body.put("success", false);
            body.put("status", "error");
            body.put("message", "Invalid SDK key");
            return new Reply(401, body);
        }
        body.put("success", true);
        body.put("status", "ok");
        body.put("geo_recommendation", seed.recommended);
        return new Reply(200, body);
    }

    private Map<String, Object> activeProduct(Account account, String id) {
        for (Map<String, Object> product : account.products) {
            if ("Active".equals(product.get("status")) && (id == null || product.get("id").toString().equals(id))) {
                return product;
            }
        }
        return null;
    }

    private Reply accountDetails(Session session) {
        Account account = session.account;
        Map<String, Object> body = result("success", null);
        List<Map<String, Object>> active = new ArrayList<>();
        for (Map<String, Object> product : account.products) if ("Active".equals(product.get("status"))) active.add(product);
        body.put("products", Map.of("product", active));
        body.put("clid", account.clientId);
        body.put("client_no", account.clientNo);
        body.put("last_product_change", account.lastProductChange);
        body.put("debug", "off");
        body.put("zt", 0);
        body.put("short_token", session.shortToken);
        body.put("short_token_expire_ts", session.shortExpire);
        body.put("long_token", session.longToken);
        body.put("long_token_expire_ts", session.longExpire);
        body.put("first_name", account.firstName);
        body.put("last_name", account.lastName);
        body.put("company_name", account.companyName);
        return new Reply(200, body);
    }

    private Reply accountByToken(String shortToken) {
        Session session = byShortToken.get(shortToken);
        if (session == null || session.shortExpire < now() || session.account.closed) {
            return error(401, "Invalid or expired token");
        }
        return accountDetails(session);
    }

    private Reply passwordLogin(Map<String, String> p) {
        Account account = accounts.get(p.get("email"));
        if (account != null && account.failedLogins >= FAILED_LOGINS_BEFORE_CAPTCHA) {
            String answer = p.get("hcaptcha_response");
            if (answer == null || !answer.equals(account.pendingCaptcha)) {
                account.pendingCaptcha = token(16);
                Map<String, Object> body = result("error", "Captcha required");
                body.put("code", 417);
                body.put("hcaptcha", account.pendingCaptcha);
                return new Reply(200, body);
            }
            account.pendingCaptcha = null;
        }
        if (account == null || account.closed || !account.password.equals(p.get("password"))) {
            if (account != null) account.failedLogins++;
            Map<String, Object> body = result("error", "Invalid email or password");
            body.put("code", 401);
            return new Reply(200, body);
        }
        account.failedLogins = 0;
        return accountDetails(newSession(account));
    }

    private Reply mobileLogin(String appUserId) {
        if (appUserId == null || !(appUserId.startsWith("$RCAnonymousID:") || appUserId.startsWith("$RC:"))) {
            return error(400, "Not a mobile app user");
        }
        Account account = accounts.get(appUserId);
        if (account == null) account = addAccount(appUserId, token(16), "", "", "");
        if (account.closed) return error(403, "Account closed");
        return accountDetails(newSession(account));
    }

    private Reply refresh(String longToken) {
        Session session = longToken == null ? null : byLongToken.get(longToken);
        if (session == null || session.longExpire < now() || session.account.closed) {
            return error(401, "Invalid or expired token");
        }
        endSession(session);
        Session renewed = newSession(session.account);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("short_token", renewed.shortToken);
        body.put("short_token_expire_ts", renewed.shortExpire);
        body.put("long_token", renewed.longToken);
        body.put("long_token_expire_ts", renewed.longExpire);
        return new Reply(200, body);
    }

    private Reply resetPassword(Map<String, String> p) {
        if (!knownKey(p.get("apikey"))) return error(403, "Invalid API key");
        Account account = accounts.get(p.get("email"));
        if (account == null || account.closed) return new Reply(200, result("error", "Email not found"));
        account.requests.add("reset:" + token(16));
        return new Reply(200, result("success", "Reset link sent"));
    }

    private Reply addClient(Map<String, String> p) {
        if (!knownKey(p.get("apikey"))) return error(403, "Invalid API key");
        String email = p.get("email");
        if (email == null || !email.contains("@") || p.get("password") == null || p.get("password").isEmpty()) {
            return error(400, "Email and password are required");
        }
        if (accounts.containsKey(email)) return error(409, "Email already registered");
        if (plan(p.get("type")) == null) return error(400, "Unknown plan");
        Account account = addAccount(email, p.get("password"), p.get("first_name"), p.get("last_name"), p.get("company_name"));
        account.orders.add(p.get("type"));
        Map<String, Object> body = result("success", null);
        body.put("clid", account.clientId);
        return new Reply(200, body);
    }

    private Server server(String ip) {
        List<Server> all = new ArrayList<>(seed.servers.list);
        all.addAll(seed.nonPremiumServers.list);
        all.addAll(seed.ztServers);
        for (Server server : all) if (server.ip.equals(ip)) return server;
        return null;
    }

    private static String keyProtocol(String vpnProto) {
        switch (vpnProto) {
            case "wg": return "wg";
            case "ss2": return "ss2";
            case "naive_proxy": return "naive";
            case "xray": return "xray";
            default: return null;
        }
    }

    private Reply addKey(Account account, String proto, String deviceId) {
        if (!List.of("wg", "ss2", "naive", "xray").contains(proto)) return error(400, "Unknown protocol");
        if (deviceId == null || deviceId.isEmpty()) return error(400, "Device id is required");
        if (activeProduct(account, null) == null) return error(403, "No active plan");
        // WireGuard keys are base64 of 32 bytes; the proxies' keys go into URLs, so they are URL-safe.
        deviceKeys.putIfAbsent(account.email + "|" + deviceId + "|" + proto, "wg".equals(proto) ? wgKey() : token(24));
        return new Reply(200, result("success", null));
    }

    private String wgKey() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** A config for this server and protocol, in the form the VPN service reads. */
    private Reply config(Account account, Map<String, String> p) {
        if (activeProduct(account, null) == null) return error(403, "No active plan");
        Server server = server(p.get("server_ip"));
        if (server == null) return error(404, "Server not found");
        String vpnProto = String.valueOf(p.get("vpn_proto"));
        String port = p.get("port");
        if ("openvpn".equals(vpnProto)) {
            return new Reply(200, "client\ndev tun\nproto " + ("tcp".equals(p.get("proto")) ? "tcp" : "udp") + "\n"
                    + "remote " + server.ip + " " + port + "\nauth-user-pass\n"
                    + "management %%management%%\nmanagement-client\nmanagement-hold\nmanagement-query-passwords\n"
                    + "tmp-dir %%tmp-dir%%\nstatus %%server-status%%\nlog %%server-log%%\n"
                    + "ifconfig 10.8.0.2 255.255.255.0\nroute 0.0.0.0 0.0.0.0\ndhcp-option DNS 10.8.0.1\n");
        }
        String keyProto = keyProtocol(vpnProto);
        if (keyProto == null) return error(400, "Unknown protocol");
        String key = deviceKeys.get(account.email + "|" + p.get("deviceid") + "|" + keyProto);
        if (key == null) return error(404, "Service not found");
        if ("wg".equals(vpnProto)) {
            int host = Math.floorMod(key.hashCode(), 250) + 2;
            byte[] serverKey = new byte[32];
            // The peer PublicKey is only the server IP's text bytes, zero-padded to 32, and not a
            // Curve25519 key derived from any private key, so no real WireGuard peer can complete
            // a handshake with it.
            System.arraycopy(server.ip.getBytes(StandardCharsets.UTF_8), 0, serverKey, 0, Math.min(32, server.ip.length()));
            return new Reply(200, "[Interface]\nPrivateKey = " + key + "\nAddress = 10.66.0." + host + "/32\nDNS = 10.66.0.1\n\n"
                    + "[Peer]\nPublicKey = " + Base64.getEncoder().encodeToString(serverKey) + "\nAllowedIPs = 0.0.0.0/0\n"
                    + "Endpoint = " + server.ip + ":" + port + "\n");
        }
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("serverAddress", server.ip);
        cfg.put("dns1", "10.111.0.1");
        cfg.put("dns2", "10.111.0.2");
        cfg.put("dnsIP", "10.111.0.1");
        cfg.put("dohHost", "dns.localhost");
        cfg.put("dohPath", "/dns-query");
        if ("xray".equals(vpnProto)) {
            cfg.put("config", "{\"log\": %%log%%, \"inbounds\": [%%inbound%%], \"outbounds\": [{\"protocol\": \"vless\", "
                    + "\"settings\": {\"vnext\": [{\"address\": \"" + server.ip + "\", \"port\": 443, "
                    + "\"users\": [{\"id\": \"" + key + "\"}]}]}}]}");
        } else {
            cfg.put("serverPort", "naive_proxy".equals(vpnProto) ? "443" : port);
            cfg.put("cipher", "chacha20-ietf-poly1305");
            cfg.put("password", key);
        }
        return new Reply(200, cfg);
    }
}
