package network;

import java.util.List;
import java.util.Map;

/**
 * http求情返回结果
 */
public class HttpResponse {

    /**
     * HTTP请求对应的StatusCode
     */
    public int statusCode = 200;
    /**
     * 自定义错误码
     */
    public int extCode = -1;
    /**
     * 自定义错误消息
     */
    public String extMessage = null;
    /**
     * 请求生成的Http Response内的Http Headers
     */
    public Map<String, List<String>> headers = null;
    /**
     * 返回内容
     */
    public byte[] body = null;
}
