/*
 * Adds version and source headers, plus signing headers when encrypt is set, then hands the body
 * to HttpClient.postAsync, so send returns before the request runs.
 */
package network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import util.Digest;
import logging.Logger;

/**
 * 签名http请求
 */
public abstract class SignedRequest {

    /**
     * 异步发送（POST）请求
     */
    public static void send(String url, String version, String source, boolean encrypt, Map<String, String> headers,
                            byte[] body, ResponseCallback callback) {
        // A map passed in by the caller is written into directly, so its contents change.
        if (headers == null)
            headers = new HashMap<>();
        if (!TextUtils.isEmpty(version))
            headers.put("X-Version", version);
        if (!TextUtils.isEmpty(source))
            headers.put("X-Source", source);
        if (encrypt && body != null) {
            // Only bodies over 4096 bytes are gzipped. If compression throws, the original body is
            // sent without a Content-Encoding header.
            if (body.length > 4096) {
                try {

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    OutputStream gzipOutputStream = new GZIPOutputStream(bos);
                    gzipOutputStream.write(body);
                    gzipOutputStream.close();

                    body = bos.toByteArray();
                    bos.flush();
                    bos.close();
                    headers.put("Content-Encoding", "gzip");
                } catch (Exception e) {
                    Logger.error("post Exception: " + e.getMessage());
                }
            }
            // The digest is taken over the body as it will be sent, compressed or not, so the
            // server can check the bytes it receives.
            String nonce = UUID.randomUUID().toString();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String bodyDigest = Digest.hash(body);
            List<String> values = new ArrayList<>(3);
            values.add(nonce);
            values.add(timestamp);
            values.add(bodyDigest);
            // The three values are ordered with String.compareTo and joined with "&", as in
            // "x&y&z". The receiver must sort the same way to recompute the signature.
            Collections.sort(values);
            String valuesStr = "";
            for (int i = 0; i < values.size(); i++) {
                valuesStr += values.get(i);
                if (i < values.size() - 1)
                    valuesStr += "&";
            }
            String signature = Digest.sign(valuesStr);
            headers.put("X-Nonce", nonce);
            headers.put("X-Timestamp", timestamp);
            headers.put("X-Signature", signature);
        }
        // Without encrypt, or with a null body, no nonce, timestamp or signature header is set.
        RequestConfig config = new RequestConfig(url);
        config.headers = headers;
        HttpClient.postAsync(config, body, callback);
    }
}
