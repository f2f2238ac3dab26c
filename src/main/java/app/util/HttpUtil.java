/*
 * Runs HTTP requests on a shared pool of eight threads and picks endpoint URLs from SdkConfig
 * state. get and post only queue work. On a pool thread, dispatch calls sendRequest, which opens
 * the connection, optionally gzips and Base64-encodes the body, and reads the reply from the
 * normal or error stream. dispatch then routes the resulting Response to onSuccess for 2xx codes
 * and to onFailure otherwise. The URL helpers read SdkConfig's inland flag, environment and test
 * device list, and isTestDevice can switch environment to 0 as a side effect.
 */
package app.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import common.Base64Codec;
import app.core.SdkConfig;
import logging.Logger;

public abstract class HttpUtil {
    /**
     * statusCode stays 0 and body stays null when the request throws before a status is read;
     * errorMessage is set only in that case.
     */
    public static class Response {
        public int statusCode;
        public String errorMessage;
        public String body;
    }

    public interface Callback {
        void onSuccess(Response response);

        void onFailure(Response response);
    }

    /**
     * Eight fixed threads serve every request; further submissions wait in the executor's queue,
     * and callbacks run on these pool threads, not on the caller's thread.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(8);

    /**
     * Each resource is closed in its own try, so one failing close is logged and the rest still
     * run; the buffered wrapper goes first so its close flushes into the raw stream before that
     * stream is closed. Any argument may be null.
     */
    private static void closeQuietly(BufferedOutputStream bufferedWriter,
                                     OutputStream stream,
                                     InputStream in,
                                     HttpURLConnection connection) {
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Returns Base64 text of the gzip bytes, not raw gzip, so the result is plain ASCII that
     * sendRequest can send as UTF-8 unchanged; the input is encoded with the default charset.
     */
    public static String gzipCompress(String str) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(str.getBytes().length);
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        gzip.write(str.getBytes());
        // Closing the gzip stream writes its trailer; reading the buffer before this would give an
        // incomplete archive.
        gzip.close();
        byte[] bytes = output.toByteArray();
        output.close();
        return new String(Base64Codec.encode(bytes));
    }

    public static void get(String url, Map<String, String> headers, String body, boolean gzipEncode, Callback callback) {
        submitRequest("GET", url, headers, body, gzipEncode, callback);
    }

    /**
     * Only "REG" maps to a host, and any other type returns null; a null type throws from the
     * switch. When inland is set, the inland host from getUrlFallback is used instead.
     */
    public static String getUrl(String type){
        String url = null;
        if (SdkConfig.getInstance().inland) {
            return  getUrlFallback(type);
        }
        switch (type) {
            case "REG":
                url = "https://spatial.sdk-global.example/egs";
                break;
            default:
                break;
        }
        Logger.debug("http request getUrl url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * V3DATA and V5DATA build from SdkConfig's appId, not from the appid argument, and switch to
     * the fixed test host when environment is 0 or isTestDevice matches; CONFIG and FID append the
     * argument; unknown types give null.
     */
    public static String getUrlForAppid(String type, String appid) {
        String url = null;
        switch (type) {
            case "CONFIG":
                url = "https://epcfg.sdk-inland.example/sapi/v5/config/" + appid;
                break;
            case "V3DATA":
                url = SdkConfig.v3TrackUrl + SdkConfig.getInstance().appId;
                // isTestDevice is called only when environment is not already 0, and a match sets
                // environment to 0, so later calls take this first branch directly.
                if(SdkConfig.getInstance().environment == 0){
                    url =  "https://e3log1.sdk-global.example/track/test/" + SdkConfig.getInstance().appId;
                }else if(isTestDevice()){
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + "https://e3log1.sdk-global.example/track/test/");
                    url =  "https://e3log1.sdk-global.example/track/test/"  + SdkConfig.getInstance().appId;
                }
                break;
            case "V5DATA":
                url =  SdkConfig.inlandV5TrackUrl + SdkConfig.getInstance().appId;
                if(SdkConfig.getInstance().environment == 0){
                    url =  "https://e5log1.sdk-inland.example/track/test/"  + SdkConfig.getInstance().appId;
                }else if(isTestDevice()){
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + "https://e5log1.sdk-inland.example/track/test/");
                    url =  "https://e5log1.sdk-inland.example/track/test/"  + SdkConfig.getInstance().appId;
                }
                break;
            case "FID":
                url = "https://epcfg.sdk-inland.example/sapi/v5/1" + "/" + appid;
                break;
            default:
                break;
        }
        Logger.debug("http request getUrlForAppid_Inland url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * Uses the same type mapping as getUrlForAppid but with global hosts; when inland is set, it
     * delegates entirely to getUrlForAppid.
     */
    public static String getUrlForAppidCom(String type, String appid) {
        if (SdkConfig.getInstance().inland) {
            return getUrlForAppid(type, appid);
        }
        String url = null;
        switch (type) {
            case "CONFIG":
                url = "https://epcfg.sdk-global.example/sapi/v5/config/" + appid;
                break;
            case "V3DATA":
                url = SdkConfig.v3TrackUrl + SdkConfig.getInstance().appId;
                if(SdkConfig.getInstance().environment == 0){
                    Logger.debug("当前是v3测试地址:" + "https://e3log1.sdk-global.example/track/test/");
                    url =  "https://e3log1.sdk-global.example/track/test/" + SdkConfig.getInstance().appId;
                }else if(isTestDevice()){
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + "https://e3log1.sdk-global.example/track/test/");
                    url =  "https://e3log1.sdk-global.example/track/test/"  + SdkConfig.getInstance().appId;
                }
                break;
            case "V5DATA":
                url =  SdkConfig.comV5TrackUrl + SdkConfig.getInstance().appId;
                if(SdkConfig.getInstance().environment == 0){
                    Logger.debug("当前是v5测试地址:" + "https://e5log1.sdk-global.example/track/test/");
                    url =  "https://e5log1.sdk-global.example/track/test/"  + SdkConfig.getInstance().appId;
                }else if(isTestDevice()){
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + "https://e5log1.sdk-global.example/track/test/");
                    url =  "https://e5log1.sdk-global.example/track/test/" + SdkConfig.getInstance().appId;
                }
                break;
            case "FID":
                url = "https://epcfg.sdk-global.example/sapi/v5/1" + "/" + appid;
                break;
            default:
                break;
        }
        Logger.debug("http request getUrlForappid com url TYPE:" + type + " URL:" + url);
        return url;
    }

    public static String getUrlFallback(String type) {
        String url = null;
        switch (type) {
            case "REG":
                url = "https://spatial.sdk-inland.example/egs";
                break;
            default:
                break;
        }
        Logger.debug("http request getUrl_For url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * Scans every id rather than stopping at the first match; a match also writes environment = 0
     * into the shared SdkConfig, which persists for later URL lookups. A null or empty list logs
     * and returns false without touching environment.
     */
    public static boolean isTestDevice() {
        boolean isTest = false;
        if(SdkConfig.getInstance().testDeviceIds != null && SdkConfig.getInstance().testDeviceIds.size() > 0){
            for (String did : SdkConfig.getInstance().testDeviceIds){
                if(did.equals(SdkConfig.getInstance().deviceId)){
                    SdkConfig.getInstance().environment = 0;
                    Logger.debug("TestDevice 设置为测试模式 __environment = 0 did = " + did);
                    isTest = true;
                }
            }
        }else {
            Logger.debug("TestDevice 当前设备列表为空");
        }
        return isTest;
    }

    /**
     * Success means 200 to 299. For example, 204 goes to onSuccess, while 304, 404 and the 0 left
     * by an exception go to onFailure. The callback must be non-null.
     */
    private static void dispatch(String method, String url, Map<String, String> headers, String body, boolean gzipEncode, Callback callback) {
        Response response = sendRequest(method, url, headers, body, gzipEncode);
        if (response.statusCode >= 200 && response.statusCode < 300) {
            callback.onSuccess(response);
        } else {
            callback.onFailure(response);
        }
    }

    public static void post(String url, Map<String, String> headers, String body, boolean gzipEncode, Callback callback) {
        submitRequest("POST", url, headers, body, gzipEncode, callback);
    }

    private static Response sendRequest(String method, String url, Map<String, String> headers, String body, boolean gzipEncode) {
        Response response = new Response();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream stream = null;
        BufferedOutputStream bufferedWriter = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The 30 second limits apply to connecting and to each read; a timeout throws and ends
            // up in errorMessage.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);

            if ("POST".equals(method)) {
                connection.setDoOutput(true);
            }

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (body != null) {
                //压缩
                String compressBody = gzipEncode ? gzipCompress(body) : body;

                // Fixed-length mode needs the exact byte count up front. It is computed from the
                // same UTF-8 conversion written below, where "é" counts as 2 bytes, so the two
                // must stay in step.
                connection.setFixedLengthStreamingMode(compressBody.getBytes("UTF-8").length);
                stream = connection.getOutputStream();
                bufferedWriter = new BufferedOutputStream(stream);
                bufferedWriter.write(compressBody.getBytes("UTF-8"));
                bufferedWriter.flush();
            }

            int code = connection.getResponseCode();

            // For error statuses getInputStream throws (FileNotFoundException for 404 and 410).
            // The error stream then carries the server's body, so failed responses still return
            // it; with no body it is null, and the body is empty.
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            // An error response with no body leaves the error stream null; substituting an empty
            // stream lets readAll return zero bytes, so body becomes "".
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }

            byte[] responseBytes = readAll(in);
            in.close();

            String responseBody = new String(responseBytes, "UTF-8");
            // Status and body are set together only after the full body is read, so a failure
            // while reading leaves statusCode 0 even if the server answered.
            response.statusCode = code;
            response.body = responseBody;
        } catch (Exception e) {
            response.errorMessage = e.getMessage();
        } finally {
            // Runs whether or not the request threw, releasing whatever was opened before any
            // failure.
            closeQuietly(bufferedWriter, stream, in, connection);
        }

        return response;
    }

    private static void submitRequest(String method, String url, Map<String, String> headers, String body, boolean gzipEncode, Callback callback) {
        // Returns at once and discards the Future, so the outcome reaches the caller only through
        // the callback.
        executor.submit(() -> dispatch(method, url, headers, body, gzipEncode, callback));
    }

    /**
     * Reads 8192-byte chunks until end of stream and joins them; it blocks until the body ends or
     * the read timeout fires.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        while ((bytesRead = in.read(buffer, 0, 8192)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        return output.toByteArray();
    }
}
