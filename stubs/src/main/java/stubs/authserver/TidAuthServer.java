/*
 * STAND-IN for the T ID auth server (the SDK's peer, a sign-in service that can't be had here).
 * A plain HTTPS server that answers the endpoints 001_tid calls, from what it is sent: it issues
 * authorization codes (PKCE S256 checked), access, refresh and id tokens, remembers and revokes
 * them, and keeps what the polling and error-log endpoints receive so a run can read it back
 * (GET /stub/polling, GET /stub/error-logs); POST /stub/expire makes the bearer access token invalid. Users, channels, services and the IVI prepare list come
 * from its settings file (tid-server.json). Tokens and codes use URL-safe characters only.
 * Run: java stubs.authserver.TidAuthServer <port> [settings.json]
 */
package stubs.authserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TidAuthServer {

    private static final String CODE_INVALID_TOKEN = "4014";
    private static final String CODE_INVALID_GRANT = "4002";
    private static final String CODE_PKCE = "4003";
    private static final String CODE_NOT_FOUND = "4040";
    private static final String CODE_BAD_REQUEST = "4000";

    private final JsonObject settings;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    /** A signed-in user of one client. */
    private static final class Session {
        final JsonObject user;
        final String clientId;
        final String nonce;
        long expiresAt;

        Session(JsonObject user, String clientId, String nonce) {
            this.user = user;
            this.clientId = clientId;
            this.nonce = nonce;
        }
    }

    /** An authorization code waiting to be exchanged. */
    private static final class Grant {
        final Session session;
        final String redirectUri;
        final String codeChallenge;

        Grant(Session session, String redirectUri, String codeChallenge) {
            this.session = session;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
        }
    }

    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> polling = new ArrayList<>();
    private final List<JsonElement> errorLogs = new ArrayList<>();

    public TidAuthServer(int port, JsonObject settings) throws Exception {
        this.settings = settings;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TidAuthServer.class.getResourceAsStream("/tid-server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    private String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] raw = readBody(ex);
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(raw, StandardCharsets.UTF_8)));
            }
            if (path.matches("/oidc/v20/(authorize|join|tidBiz|qr/read)")) {
                authorize(ex, path, params);
            } else if (path.equals("/oidc/v20/login") && method.equals("POST")) {
                login(ex, params);
            } else if (path.equals("/oidc/v20/token") && method.equals("POST")) {
                token(ex, params);
            } else if (path.equals("/oidc/v20/token/valid")) {
                Session s = bearer(ex);
                if (s != null) json(ex, 200, claims(s, true));
            } else if (path.startsWith("/oidc/v20/userinfo/clients/")) {
                Session s = bearer(ex);
                if (s != null) json(ex, 200, claims(s, false));
            } else if (path.matches("/oidc/v[12]0/token/clients/.+") && method.equals("DELETE")) {
                revoke(ex);
            } else if (path.equals("/oidc/v20/token/clients")) {
                channel(ex, params);
            } else if (path.startsWith("/oidc/v20/polling/")) {
                polling(ex, path.substring("/oidc/v20/polling/".length()), raw);
            } else if (path.equals("/oidc/v20/services")) {
                services(ex, params);
            } else if (path.equals("/oidc/v20/provider")) {
                provider(ex, params);
            } else if (path.startsWith("/public/channel/v10/metadata/clients/")) {
                JsonObject res = new JsonObject();
                res.add("authenticators", settings.getAsJsonArray("authenticators"));
                json(ex, 200, res);
            } else if (path.equals("/sdk/api/v10/sdk-error-log")) {
                errorLog(ex, raw);
            } else if (path.equals("/stub/polling")) {
                synchronized (polling) { json(ex, 200, gson.toJsonTree(polling)); }
            } else if (path.equals("/stub/expire")) {
                // test control: the bearer access token stops working; its refresh token does not
                Session s = bearer(ex);
                if (s != null) {
                    accessTokens.remove(bearerToken(ex));
                    json(ex, 200, new JsonObject());
                }
            } else if (path.equals("/stub/error-logs")) {
                synchronized (errorLogs) { json(ex, 200, gson.toJsonTree(errorLogs)); }
            } else {
                resource(ex, method, path, params, raw);
            }
        } catch (Exception e) {
            error(ex, 500, CODE_BAD_REQUEST, "stand-in failure: " + e);
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ authorize and login

    private void authorize(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String display = params.getOrDefault("display", "");
        if (display.equals("scheme")) {
            // IVI app-to-app: the provider app named by login_hint is started on this location.
            String hint = params.get("login_hint");
            if (hint == null || params.get("redirect_uri") == null) {
                JsonObject err = new JsonObject();
                err.addProperty("error", CODE_BAD_REQUEST);
                err.addProperty("error_description", "login_hint and redirect_uri are required");
                json(ex, 200, err);
                return;
            }
            JsonObject res = new JsonObject();
            res.addProperty("display", "scheme");
            res.addProperty("location", hint + (hint.contains("?") ? "&" : "?") + "client_id=" + enc(params.get("client_id"))
                    + "&redirect_uri=" + enc(params.get("redirect_uri")) + "&state=" + enc(params.get("state")));
            json(ex, 200, res);
            return;
        }
        if (display.equals("webview")) {
            // The SDK fetches this itself and loads the Location (the login page) in its WebView.
            Map<String, String> page = new LinkedHashMap<>(params);
            page.put("display", "page");
            ex.getResponseHeaders().add("Location", base() + path + "?" + query(page));
            send(ex, 302, "text/plain", "");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>T ID stand-in</h1><form method='post' action='/oidc/v20/login'>");
        for (Map.Entry<String, String> p : params.entrySet()) {
            html.append("<input type='hidden' name='").append(p.getKey()).append("' value='").append(p.getValue()).append("'>");
        }
        html.append("<input type='hidden' name='endpoint' value='").append(path).append("'>")
                .append("ID <input name='login_id'> PW <input name='password' type='password'> <button>로그인</button></form></body></html>");
        send(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || params.get("client_id") == null) {
            error(ex, 400, CODE_BAD_REQUEST, "client_id and redirect_uri are required");
            return;
        }
        JsonObject user = findUser(params.get("login_id"));
        boolean join = "join".equals(params.get("acr_values")) || "/oidc/v20/join".equals(params.get("endpoint"));
        if (join && user == null && params.get("login_id") != null) {
            user = new JsonObject();
            user.addProperty("login_id", params.get("login_id"));
            user.addProperty("password", params.get("password"));
            user.addProperty("sub", String.valueOf(1000000000L + random.nextInt(900000000)));
            user.addProperty("subs_id", String.valueOf(2000000000L + random.nextInt(900000000)));
            synchronized (settings) { settings.getAsJsonArray("users").add(user); }
        }
        if (user == null || !user.get("password").getAsString().equals(params.get("password"))) {
            error(ex, 401, "4001", "아이디 또는 비밀번호가 일치하지 않습니다.");
            return;
        }
        ex.getResponseHeaders().add("Location", issueCode(user, params, redirectUri));
        send(ex, 302, "text/plain", "");
    }

    /** A code for this user and client (bound to the PKCE challenge), as the redirect URI that carries it. */
    private String issueCode(JsonObject user, Map<String, String> params, String redirectUri) {
        Session session = new Session(user, params.get("client_id"), params.get("nonce"));
        String code = newToken();
        codes.put(code, new Grant(session, redirectUri, params.get("code_challenge")));
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (params.get("state") != null ? "&state=" + enc(params.get("state")) : "");
    }

    private JsonObject findUser(String loginId) {
        synchronized (settings) {
            for (JsonElement u : settings.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("login_id").getAsString().equals(loginId)) return u.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ tokens

    private void token(HttpExchange ex, Map<String, String> params) throws Exception {
        String grantType = params.getOrDefault("grant_type", "");
        Session session;
        if (grantType.equals("authorization_code")) {
            Grant grant = codes.remove(params.getOrDefault("code", ""));
            // A code is removed as it is read, so it works only once, but the redirect_uri kept in
            // its Grant is never compared with the token request's. An OAuth 2.0 server requires
            // the two to match, so a mismatched redirect_uri passes here where it would be refused
            // there.
            if (grant == null || !grant.session.clientId.equals(params.get("client_id"))) {
                error(ex, 400, CODE_INVALID_GRANT, "유효하지 않은 인가 코드입니다.");
                return;
            }
            // With no code_challenge given at authorization, any code_verifier passes.
            // code_challenge_method is never read and S256 is always applied, so a verifier sent
            // with the plain method fails here, while a server supporting plain compares it to the
            // challenge directly.
            if (grant.codeChallenge != null && !grant.codeChallenge.equals(s256(params.getOrDefault("code_verifier", "")))) {
                error(ex, 400, CODE_PKCE, "code_verifier가 일치하지 않습니다.");
                return;
            }
            session = grant.session;
        } else if (grantType.equals("refresh_token")) {
            session = refreshTokens.get(params.getOrDefault("refresh_token", ""));
            if (session == null) {
                error(ex, 400, CODE_INVALID_GRANT, "유효하지 않은 refresh token 입니다.");
                return;
            }
            // the old access tokens of this session stop working
            accessTokens.values().removeIf(s -> s == session);
        } else {
            error(ex, 400, CODE_BAD_REQUEST, "unsupported grant_type");
            return;
        }
        int expiresIn = settings.get("expires_in").getAsInt();
        session.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        String accessToken = newToken();
        accessTokens.put(accessToken, session);
        String refreshToken = params.get("refresh_token");
        if (refreshToken == null || !refreshTokens.containsKey(refreshToken)) {
            refreshToken = newToken();
            refreshTokens.put(refreshToken, session);
        }
        JsonObject res = new JsonObject();
        res.addProperty("access_token", accessToken);
        res.addProperty("refresh_token", refreshToken);
        res.addProperty("expires_in", expiresIn);
        res.addProperty("token_type", "Bearer");
        res.addProperty("id_token", idToken(session));
        json(ex, 200, res);
    }

    private String idToken(Session s) {
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", base());
        payload.addProperty("aud", s.clientId);
        payload.addProperty("sub", s.user.get("sub").getAsString());
        payload.addProperty("subs_id", s.user.get("subs_id").getAsString());
        if (s.nonce != null) payload.addProperty("nonce", s.nonce);
        long now = System.currentTimeMillis() / 1000;
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + settings.get("expires_in").getAsInt());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + ".";
    }

    private static String bearerToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    /** The session of the request's bearer token, or null after answering 4014. */
    private Session bearer(HttpExchange ex) throws IOException {
        Session s = accessTokens.get(bearerToken(ex));
        if (s == null || s.expiresAt < System.currentTimeMillis()) {
            error(ex, 401, CODE_INVALID_TOKEN, "유효하지 않은 access token 입니다.");
            return null;
        }
        return s;
    }

    private JsonObject claims(Session s, boolean withStandard) {
        JsonObject c = new JsonObject();
        c.addProperty("sub", s.user.get("sub").getAsString());
        c.addProperty("subs_id", s.user.get("subs_id").getAsString());
        if (s.user.has("name")) c.addProperty("name", s.user.get("name").getAsString());
        if (s.user.has("email")) c.addProperty("email", s.user.get("email").getAsString());
        if (withStandard) {
            c.addProperty("aud", s.clientId);
            c.addProperty("iss", base());
        }
        return c;
    }

    private void revoke(HttpExchange ex) throws IOException {
        Session s = accessTokens.remove(bearerToken(ex));
        if (s == null) {
            error(ex, 401, CODE_INVALID_TOKEN, "유효하지 않은 access token 입니다.");
            return;
        }
        refreshTokens.values().removeIf(r -> r == s);
        JsonObject res = new JsonObject();
        res.addProperty("result", "success");
        json(ex, 200, res);
    }

    // ------------------------------------------------------------------ provider, channel, services

    private void channel(HttpExchange ex, Map<String, String> params) throws IOException {
        Session s = bearer(ex);
        if (s == null) return;
        JsonObject channel = settings.getAsJsonObject("channels").getAsJsonObject(params.getOrDefault("consumer_client_id", ""));
        if (channel == null) {
            error(ex, 404, CODE_NOT_FOUND, "등록되지 않은 채널입니다.");
            return;
        }
        JsonObject res = new JsonObject();
        res.addProperty("login_id", s.user.get("login_id").getAsString());
        res.add("consumer", channel);
        json(ex, 200, res);
    }

    private void polling(HttpExchange ex, String action, byte[] raw) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            error(ex, 400, CODE_BAD_REQUEST, "JSON body required");
            return;
        }
        if (!req.has("transaction_id") || !(action.equals("confirm") || action.equals("cancel"))) {
            error(ex, 400, CODE_BAD_REQUEST, "transaction_id required");
            return;
        }
        req.addProperty("action", action);
        synchronized (polling) { polling.add(req); }
        JsonObject res = new JsonObject();
        res.addProperty("result", "success");
        res.addProperty("transaction_id", req.get("transaction_id").getAsString());
        json(ex, 200, res);
    }

    private void services(HttpExchange ex, Map<String, String> params) throws IOException {
        if (bearer(ex) == null) return;
        JsonElement path = settings.getAsJsonObject("services").get(params.getOrDefault("service_type", ""));
        if (path == null) {
            error(ex, 400, CODE_NOT_FOUND, "지원하지 않는 서비스입니다.");
            return;
        }
        Map<String, String> q = new LinkedHashMap<>(params);
        q.keySet().retainAll(List.of("client_id", "callback_url", "service_type", "display"));
        JsonObject res = new JsonObject();
        res.addProperty("location", base() + path.getAsString() + "?" + query(q));
        json(ex, 200, res);
    }

    /** The provider app's user signs the consumer client in: a code for the consumer's redirect URI. */
    private void provider(HttpExchange ex, Map<String, String> params) throws IOException {
        Session provider = bearer(ex);
        if (provider == null) return;
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty() || params.get("client_id") == null) {
            error(ex, 400, CODE_BAD_REQUEST, "client_id and redirect_uri are required");
            return;
        }
        JsonObject res = new JsonObject();
        res.addProperty("location", issueCode(provider.user, params, redirectUri));
        json(ex, 200, res);
    }

    // ------------------------------------------------------------------ error log upload and resources

    private void errorLog(HttpExchange ex, byte[] raw) throws IOException {
        JsonObject res = new JsonObject();
        try {
            InputStream in = new java.io.ByteArrayInputStream(raw);
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JsonObject body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray list = body.getAsJsonArray("errorList");
            if (list == null || list.size() == 0) throw new IllegalArgumentException("errorList required");
            synchronized (errorLogs) { errorLogs.add(body); }
            res.addProperty("success", true);
            json(ex, 200, res);
        } catch (Exception e) {
            res.addProperty("success", false);
            res.addProperty("error_description", String.valueOf(e.getMessage()));
            json(ex, 400, res);
        }
    }

    /**
     * Any path not routed above gets 200 with an echo of the method, path, query and parsed body,
     * plus the bearer's sub (null when there is no Authorization header). This replaces a real
     * resource or a not-found answer.
     */
    private void resource(HttpExchange ex, String method, String path, Map<String, String> params, byte[] raw) throws IOException {
        String sub = null;
        if (ex.getRequestHeaders().getFirst("Authorization") != null) {
            Session s = bearer(ex);
            if (s == null) return;
            sub = s.user.get("sub").getAsString();
        }
        JsonObject res = new JsonObject();
        res.addProperty("method", method);
        res.addProperty("path", path);
        res.add("query", gson.toJsonTree(params));
        String body = new String(raw, StandardCharsets.UTF_8);
        try {
            res.add("body", body.isEmpty() ? null : JsonParser.parseString(body));
        } catch (Exception e) {
            res.addProperty("body", body);
        }
        res.addProperty("sub", sub);
        json(ex, 200, res);
    }

    // ------------------------------------------------------------------ helpers

    private String newToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(p.getKey()).append('=').append(enc(p.getValue()));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            // a repeated parameter keeps its first value, as a servlet's getParameter gives
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private void error(HttpExchange ex, int status, String code, String description) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("error", code);
        err.addProperty("detail_code", code);
        err.addProperty("error_description", description);
        json(ex, status, err);
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        JsonObject settings;
        if (args.length > 1) {
            settings = JsonParser.parseString(Files.readString(Paths.get(args[1]))).getAsJsonObject();
        } else {
            try (InputStream in = TidAuthServer.class.getResourceAsStream("/tid-server.json")) {
                settings = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        int bound = new TidAuthServer(port, settings).start();
        System.out.println("T ID auth stand-in on https://127.0.0.1:" + bound);
    }
}
