/*
 * Holds per-request settings for HttpClient; the constructor escapes spaces in the last path
 * segment of the URL.
 */
package network;

import java.net.URLEncoder;
import java.util.Map;

import logging.Logger;

/**
 * 请求设置实体类
 */
public class RequestConfig {

    /**
     * 连接超时，单位毫秒
     */
    public int connectTimeout = 30 * 1000;
    /**
     * 读超时，单位毫秒
     */
    public int readTimeout = 30 * 1000;
    /**
     * 自定义Headers
     */
    public Map<String, String> headers;
    /**
     * 默认值为：3
     */
    public int retryCount = 3;

    public String url;

    /**
     * 构造函数
     *
     * @param url 新的URL地址
     */
    public RequestConfig(String url) {
        if (url.contains(" ")) {
            try {
                url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                url = url.replaceAll("\\+", "%20");
            } catch (Exception e) {
                Logger.error("request Exception: " + e.getMessage());
            }
        }
        this.url = url;
    }
}
