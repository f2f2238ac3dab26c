package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import common.HttpHelper;

/**
 * Stand-in for the remote config server (cfg.example, cfg-inland.example) and the A/B test server
 * (abtest.example, abtest-inland.example). Each answers what its data file in stubs/config/ holds,
 * with updateTime set to the file's last-modified time, so an unchanged file gives the same
 * updateTime. remote_config.json ({version, data}) is answered as base64 gzip JSON; abtest.json
 * ({experiments}) as {code: 0, updateTime, experiments}, or {code: 2001} when the request's
 * before_update_time already equals that updateTime.
 */
final class ConfigStub {
    private static final File DIR = new File(new File(System.getProperty("stub.keystore", "stubs/stub.p12"))
            .getParentFile(), "config");

    private ConfigStub() {
    }

    static void install() {
        StubServer.route("cfg.example", ConfigStub::config);
        StubServer.route("cfg-inland.example", ConfigStub::config);
        StubServer.route("abtest.example", ConfigStub::abtest);
        StubServer.route("abtest-inland.example", ConfigStub::abtest);
    }

    private static void config(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        File file = new File(DIR, "remote_config.json");
        try {
            JSONObject answer = new JSONObject(Files.readString(file.toPath()));
            answer.put("updateTime", file.lastModified());
            StubServer.send(exchange, 200, HttpHelper.compress(answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void abtest(HttpExchange exchange) throws IOException {
        File file = new File(DIR, "abtest.json");
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject(Files.readString(file.toPath()));
            long updateTime = file.lastModified();
            if (request.optLong("before_update_time") == updateTime) {
                answer = new JSONObject().put("code", 2001);
            } else {
                answer.put("code", 0).put("updateTime", updateTime);
            }
            StubServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
