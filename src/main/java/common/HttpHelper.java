package common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Runs HTTP requests on a shared pool of 8 threads and reports results through HttpCallback. post
 * hands the request to the pool, and a worker runs doRequest, which calls request and then picks
 * onSuccess or onFailure. Callbacks therefore run on a pool thread, not the caller's thread. A
 * request body can be gzip-compressed and Base64-encoded before sending, and decompress reverses
 * that for received text.
 */
public abstract class HttpHelper {
    public static class HttpResponse {
        /**
         * Stays 0 when the request throws before a response code is read. In that case error
         * carries the exception message and body is null.
         */
        public int statusCode;
        public String body;
        public String error;
    }

    public interface HttpCallback {
        void onSuccess(HttpResponse response);

        void onFailure(HttpResponse response);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(8);

    /**
     * Closes the buffered writer, the raw output stream, the input stream and the connection in
     * that order. Each is null-checked, and a failure is only logged, so the later resources are
     * still released.
     */
    private static void closeQuietly(BufferedOutputStream writer, OutputStream outputStream,
                                     InputStream inputStream, HttpURLConnection connection) {
        if(writer != null) {
            try {
                writer.close();
            } catch (Exception ex) {
                Logger.debug("YFRemoteConfig" + ex.getMessage());
            }
        }
        if(outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ex) {
                Logger.debug("YFRemoteConfig" + ex.getMessage());
            }
        }
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
                Logger.debug("YFRemoteConfig" + ex.getMessage());
            }
        }
        if(connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ex) {
                Logger.debug("YFRemoteConfig" + ex.getMessage());
            }
        }
    }

    /**
     * Reverses compress: it Base64-decodes, gunzips and reads the result as UTF-8. Null or empty
     * input returns null, and so does an IOException such as non-gzip data. Malformed Base64
     * throws IllegalArgumentException from the decoder, which this method does not catch.
     */
    public static String decompress(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }

        // 解压
        String decompressedString = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = Base64Codec.decode(str);
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             GZIPInputStream gunzip = new GZIPInputStream(in)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gunzip.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            decompressedString = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decompressedString;
    }

    public static String compress(String str) throws IOException {
        // 压缩
        // The Base64 result is ASCII, so its UTF-8 byte length equals its char length when it is
        // sent.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.getBytes().length);
        // The gzip stream must be closed before toByteArray so that its trailer is written.
        // str.getBytes() uses the platform default charset.
        GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return new String(Base64Codec.encode(bytes));
    }

    private static void doRequest(String method, String url, Map headers, String body,
                                  boolean isCompress, HttpCallback callback) {
        HttpResponse response = request(method, url, headers, body, isCompress);
        // Only 2xx codes count as success. Network errors leave the status code at 0, so they also
        // go to onFailure.
        if(response.statusCode < 300 && response.statusCode >= 200) {
            callback.onSuccess(response);
        } else {
            callback.onFailure(response);
        }
    }

    public static void post(String url,Map headers, String body, boolean isCompress,HttpCallback callback) {
        postAsync("POST", url, headers, body, isCompress,callback);
    }

    private static HttpResponse request(String method, String url, Map headers,
                                        String body, boolean isCompress) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedOutputStream writer = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and read timeouts are 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
            }
            if (headers != null) {
                // The raw Map is expected to hold String keys and values. Anything else fails the
                // cast and ends in the catch below as an error response.
                Iterator iterator = headers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    connection.setRequestProperty(key, value);
                }
            }

            if(body != null) {
                String content = body;
                if (isCompress) {
                    content = compress(body);
                }
                // The fixed length must equal the exact UTF-8 byte count written below, or the
                // connection rejects the write.
                connection.setFixedLengthStreamingMode(content.getBytes("UTF-8").length);
                outputStream = connection.getOutputStream();
                writer = new BufferedOutputStream(outputStream);
                writer.write(content.getBytes("UTF-8"));
                writer.flush();
            }
            int statusCode = connection.getResponseCode();
            // An error status makes getInputStream throw; its body is then in the error stream,
            // which is null when there is none.
            try {
                inputStream = connection.getInputStream();
            } catch (IOException ex) {
                inputStream = connection.getErrorStream();
            }
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            byte[] bytes = readAll(inputStream);
            inputStream.close();
            // already closed, nothing left for the cleanup
            inputStream = null;
            String result = new String(bytes, "UTF-8");
            response.statusCode = statusCode;
            response.body = result;
        } catch (Exception ex) {
            // Any failure, including compression or header cast errors, is reported through error
            // rather than thrown.
            response.error = ex.getMessage();
        } finally {
            closeQuietly(writer, outputStream, inputStream, connection);
        }
        return response;
    }

    private static void postAsync(String method, String url, Map headers,
                                  String body, boolean isCompress, final HttpCallback callback) {
        // Returns immediately. Exceptions from the callback are captured in the discarded Future,
        // so they do not surface.
        executor.submit(() -> doRequest(method, url, headers, body, isCompress, callback));
    }

    /**
     * Reads in 8 KB chunks until end of stream. The caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }
}
