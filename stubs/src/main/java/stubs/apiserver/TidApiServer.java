/*
 * STAND-IN for the T ID API server (002_api's peer), which can't be had here.
 * POST /api/svc.if: reads TID_CHANNEL_ID and TID_CRYPT_YN, decrypts the body when Y (JWE dir/A256GCM,
 * the channel's key from a JWK set, kid = channel id), and answers a MessageVO computed from the request:
 * the same serviceId, dataSet and dataSetList, requestChnlId = the channel, resultInfo IFH_1001; encrypted when Y.
 * Run: java stubs.apiserver.TidApiServer <port> [jwk-set file; default: tid-api-keys.json on the class path]
 */
package stubs.apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TidApiServer {

    private final JWKSet keys;
    private final HttpServer server;

    public TidApiServer(int port, JWKSet keys) throws IOException {
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/svc.if", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            String channel = ex.getRequestHeaders().getFirst("TID_CHANNEL_ID");
            boolean crypt = "Y".equalsIgnoreCase(ex.getRequestHeaders().getFirst("TID_CRYPT_YN"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (crypt) {
                JWEObject jwe = JWEObject.parse(body.trim());
                jwe.decrypt(new DirectDecrypter(key(channel)));
                body = jwe.getPayload().toString();
            }
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            JsonObject res = new JsonObject();
            res.add("serviceId", req.get("serviceId"));
            res.add("dataSet", req.has("dataSet") ? req.get("dataSet") : new JsonObject());
            res.add("dataSetList", req.has("dataSetList") ? req.get("dataSetList") : new com.google.gson.JsonArray());
            JsonObject result = new JsonObject();
            result.addProperty("resultCd", "IFH_1001");
            result.addProperty("resultMsg", "정상처리 되었습니다.");
            res.add("resultInfo", result);
            res.addProperty("requestChnlId", channel);
            answer = new Gson().toJson(res);
            if (crypt) {
                JWEObject out = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM)
                        .keyID(channel).build(), new Payload(answer));
                out.encrypt(new DirectEncrypter(key(channel)));
                answer = out.serialize();
            }
        } catch (Exception e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private OctetSequenceKey key(String channel) {
        if (keys.getKeyByKeyId(channel) == null) {
            throw new IllegalArgumentException("unknown channel " + channel);
        }
        return keys.getKeyByKeyId(channel).toOctetSequenceKey();
    }

    public static JWKSet loadKeys(String file) throws Exception {
        if (file != null) {
            return JWKSet.load(new File(file));
        }
        try (InputStream in = TidApiServer.class.getResourceAsStream("/tid-api-keys.json")) {
            return JWKSet.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int bound = new TidApiServer(port, loadKeys(args.length > 1 ? args[1] : null)).start();
        System.out.println("T ID API stand-in on http://127.0.0.1:" + bound + "/api/svc.if");
    }
}
