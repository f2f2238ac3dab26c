/*
 * Sends protobuf POST requests over HttpURLConnection and turns the reply into an HttpResponse.
 * post does the blocking round trip on the calling thread. postAsync runs it on a shared
 * three-thread pool and routes the result to the callback's success or failure branch. Only a 200
 * reply gets a body, which is gzip-decoded when the server says so. A nonzero X-Server-Ex header
 * makes the body be parsed for an application error code and message.
 */
package network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import util.ExInfoParser;
import logging.Logger;

/**
 * http请求
 */
public abstract class HttpClient {

    /**
     * Three core threads, zero keep-alive and an unbounded queue: at most three requests run at
     * once, and the rest wait in order instead of being rejected.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * post请求，返回HttpResponse对象
     *
     * @param reqConfig RequestConfig type.
     * @param params data need to post.
     * @return HttpResponse type.
     * @throws Exception exception.
     */
    public static HttpResponse post(RequestConfig reqConfig, byte[] params) throws Exception {
        HttpResponse response;
        URL url;
        try {
            url = new URL(reqConfig.url);
        } catch (MalformedURLException e) {
            throw new Exception("Create Url object error! url=" + reqConfig.url);
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(reqConfig.connectTimeout);
            conn.setReadTimeout(reqConfig.readTimeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "close");
            // Custom headers are applied after the defaults, so a caller's Content-Type or
            // Connection header replaces the default value.
            if (reqConfig.headers != null) {
                for (Map.Entry<String, String> pair : reqConfig.headers.entrySet()) {
                    conn.setRequestProperty(pair.getKey(), pair.getValue());
                }
            }
            // params must be non-null. A null body throws here, and postAsync reports that as the
            // 4000 failure.
            conn.getOutputStream().write(params, 0, params.length);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            int statusCode = conn.getResponseCode();
            response = new HttpResponse();
            response.statusCode = statusCode;
            response.headers = conn.getHeaderFields();
            // For any other status, the body stays null and extCode keeps its default of -1.
            if (statusCode == 200) {
                in = conn.getInputStream();
                if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
                    in = new GZIPInputStream(in);
                response.body = readStream(in);
                String headerExInfo = conn.getHeaderField("X-Server-Ex");
                // An absent, empty or "0" header skips parsing and leaves extCode at -1, which
                // postAsync counts as success.
                if (!TextUtils.isEmpty(headerExInfo) && !"0".equals(headerExInfo)) {
                    ExInfoParser parser = ExInfoParser.parse(response.body);
                    response.extCode = parser.getExtCode();
                    response.extMessage = parser.getExtMessage();
                }
            }
        } finally {
            // Closing in finally releases the stream and connection even when reading or parsing
            // throws; a failure to close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    public static void postAsync(final RequestConfig config, final byte[] post, final ResponseCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = post(config, post);
                    // Success needs status 200 and extCode <= 0. For example, a 200 whose ext
                    // header yields extCode 3 goes to onFailure(response, 3, extMessage). A 404
                    // goes to onFailure(response, 404, "Server Side is Error!").
                    if (response.statusCode == 200 && response.extCode <= 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response,
                                (response.statusCode == 200 ? response.extCode : response.statusCode),
                                (response.statusCode == 200 ? response.extMessage : "Server Side is Error!"));
                    }
                } catch (Exception e) {
                    // Any exception, including a malformed URL or an I/O failure, becomes a
                    // made-up response with status 4000, so the callback still hears of the
                    // failure.
                    HttpResponse response = new HttpResponse();
                    response.statusCode = 4000;
                    response.extMessage = "Request exception Error!";
                    callback.onFailure(response, response.statusCode, response.extMessage);
                    Logger.error("_post3 Exception: " + e.getMessage());
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4 * 1024];
        while (true) {
            int count = in.read(buffer);
            if (-1 == count)
                break;
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
