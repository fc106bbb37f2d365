package cdsi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the social-insurance business server, which can't be had here. It serves, on
 * 127.0.0.1, the endpoints the app calls: cdsiService/requestKey (checks the sign of source
 * against the public half of the app's system key and the appKey, then issues a personal RSA key
 * as yad909), and cdsiService/invoke, upload and download (each checks the sign of bizcontent with
 * the key issued to its yad900). Every answer is computed from the request. The
 * cdsiService/ca/* endpoints sit behind the CA client's refused licence and are not served.
 *
 * By hand: java -cp target/classes:ANDROID_ALL_JAR cdsi.server.BusinessServer PORT APPKEY
 */
public class BusinessServer implements AutoCloseable {
    /** The public half of com.pelronor.bcpcs.util.Constance.SYS_CERT (X.509, Base64). */
    private static final String SYS_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDX6ZfnLZJk8Or0QWRRAC3NT7eWiGqTrWVHvmPaqeksh0ItSlZ5lEjILElrYRegcgi3JUqaFpNBJBWeuucJl17Hej/CN4eLs5HaSCDpZXOwbt6MKy7O+KqOtFYNdB8FyjzkgKbFTVUlqA6OZvXexqcm9PL2DVKCcBCxTqXueku9owIDAQAB";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private final HttpServer server;
    private final String appKey;
    private final Map<String, PublicKey> issuedKeys = new ConcurrentHashMap<>();

    public BusinessServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cdsiService/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BusinessServer server = new BusinessServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("business server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, Part> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cdsiService/requestKey")) {
                reply(exchange, requestKey(params));
                return;
            }
            JSONObject content = new JSONObject(text(params, "bizcontent"));
            PublicKey key = issuedKeys.get(content.optString("yad900"));
            if (key == null || !verify(text(params, "bizcontent"), text(params, "sign"), key)) {
                reply(exchange, error("验签失败"));
            } else if (path.equals("/cdsiService/invoke")) {
                reply(exchange, success(content));
            } else if (path.equals("/cdsiService/upload")) {
                reply(exchange, success(describeFiles(params)));
            } else if (path.equals("/cdsiService/download")) {
                byte[] file = ("file of " + content.optString("yad901") + ": " + content).getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/octet-stream", file);
            } else {
                send(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, error("请求有误：" + e.getMessage()));
        }
    }

    private JSONObject requestKey(Map<String, Part> params) throws Exception {
        PublicKey sysKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SYS_PUBLIC_KEY)));
        if (!verify(text(params, "source"), text(params, "sign"), sysKey)) {
            return error("签名验证失败");
        }
        String[] app = text(params, "appKey").split("#", -1);
        if (app.length != 3 || !app[0].equals("android") || !app[1].equals(appKey)) {
            return error("应用未授权");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        issuedKeys.put(app[1], pair.getPublic());
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return success(Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONArray describeFiles(Map<String, Part> params) throws Exception {
        JSONArray files = new JSONArray();
        for (Map.Entry<String, Part> entry : params.entrySet()) {
            for (Part part = entry.getValue(); part != null; part = part.next) {
                if (part.fileName == null)
                    continue;
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(part.data))
                    md5.append(String.format("%02x", b & 0xff));
                files.put(new JSONObject().put("name", entry.getKey()).put("fileName", part.fileName)
                        .put("size", part.data.length).put("md5", md5));
            }
        }
        return files;
    }

    private static boolean verify(String data, String sign, PublicKey key) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("yad907", 1).put("yad908", "成功").put("yad909", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("yad907", -1).put("yad908", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A form field or a multipart part; several parts under one name are chained. */
    private static class Part {
        byte[] data;
        String fileName;
        Part next;
    }

    private static String text(Map<String, Part> params, String name) {
        Part part = params.get(name);
        if (part == null)
            throw new IllegalArgumentException("缺少参数 " + name);
        return new String(part.data, StandardCharsets.UTF_8);
    }

    private static Map<String, Part> readParams(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> params = new TreeMap<>();
        if (type != null && type.startsWith("multipart/form-data; boundary=")) {
            String boundary = "--" + type.substring(type.indexOf('=') + 1);
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : raw.split(boundary)) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0)
                    continue;
                String head = chunk.substring(0, split);
                Part part = new Part();
                part.data = chunk.substring(split + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                part.fileName = attribute(head, "filename");
                String name = attribute(head, "name");
                part.next = params.get(name);
                params.put(name, part);
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0)
                    continue;
                Part part = new Part();
                part.data = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), part);
            }
        }
        return params;
    }

    private static String attribute(String head, String name) {
        int start = head.indexOf(" " + name + "=\"");
        if (start < 0)
            return null;
        start += name.length() + 3;
        return new String(head.substring(start, head.indexOf('"', start)).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
    }
}
