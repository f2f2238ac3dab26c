package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Stand-in for the tracking servers. Collection (e3log1/e5log1 hosts, paths /track/v3|v5|test/):
 * checks each batch's md5, decodes it (Base64, gzip, JSON) and keeps it in batches. epcfg hosts:
 * FID (/sapi/v5/1/app, one fid per device id), CONFIG (/sapi/v5/config/app, the app's entry in
 * configs, else {}). spatial hosts: REG (/egs), the geo and region of this machine's locale.
 */
public final class TrackStub {
    /** Each track post as {host, path, code, sum and success (V5), md5, u, e}, in arrival order. */
    public static final List<JSONObject> batches = Collections.synchronizedList(new ArrayList<>());
    /** Config per app id. */
    public static final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    /** How many of the next track posts to answer 503 (an outage); they are kept too. */
    public static final AtomicInteger refuse = new AtomicInteger();
    private static final Map<String, String> fids = new ConcurrentHashMap<>();

    private TrackStub() {
    }

    static void install() {
        for (String host : new String[]{"e3log1.sdk-global.example", "e5log1.sdk-global.example", "e5log1.sdk-inland.example"}) {
            StubServer.route(host, TrackStub::track);
        }
        for (String host : new String[]{"epcfg.sdk-global.example", "epcfg.sdk-inland.example"}) {
            StubServer.route(host, TrackStub::appConfig);
        }
        for (String host : new String[]{"spatial.sdk-global.example", "spatial.sdk-inland.example"}) {
            StubServer.route(host, TrackStub::region);
        }
    }

    /** V5 body: seconds#sum::success::md5#payload; V3 body: seconds#md5#payload. */
    private static void track(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        JSONObject batch = new JSONObject();
        int code;
        try {
            String[] parts = read(exchange.getRequestBody()).split("#", 2);
            String rest = parts[1];
            if (host.startsWith("e5log1")) {
                String[] head = rest.split("::", 3);
                batch.put("sum", Integer.parseInt(head[0]));
                batch.put("success", head[1]);
                rest = head[2];
            }
            String md5 = rest.substring(0, rest.indexOf('#'));
            String payload = rest.substring(md5.length() + 1);
            String digest = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(payload.getBytes(StandardCharsets.UTF_8))));
            if (!digest.equals(md5)) {
                StubServer.send(exchange, 400, new byte[0]);
                return;
            }
            JSONObject data = new JSONObject(read(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)))));
            batch.put("host", host).put("path", exchange.getRequestURI().getPath()).put("md5", md5)
                    .put("u", data.optJSONArray("u")).put("e", data.optJSONArray("e"));
            code = refuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 503 : 200;
            batch.put("code", code);
        } catch (Exception e) {
            StubServer.send(exchange, 400, new byte[0]);
            return;
        }
        batches.add(batch);
        StubServer.send(exchange, code, new byte[0]);
    }

    private static void appConfig(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String appId = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        if (path.startsWith("/sapi/v5/config/")) {
            answer = configs.getOrDefault(appId, new JSONObject()).toString();
        } else if (path.startsWith("/sapi/v5/1/")) {
            String did;
            try {
                did = new JSONObject(read(exchange.getRequestBody())).optString("__did");
            } catch (Exception e) {
                did = "";
            }
            if (did.isEmpty()) {
                StubServer.send(exchange, 400, new byte[0]);
                return;
            }
            answer = "{\"fid\":\"" + fids.computeIfAbsent(did, d -> UUID.randomUUID().toString()) + "\"}";
        } else {
            StubServer.send(exchange, 404, new byte[0]);
            return;
        }
        StubServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void region(HttpExchange exchange) throws IOException {
        String country = Locale.getDefault().getCountry().isEmpty() ? "ZZ" : Locale.getDefault().getCountry();
        String answer = "{\"geo\":\"" + country + "\",\"region\":\"" + country + "\"}";
        StubServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
