package util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the code and message a server puts in the body, as JSON {"code": ..., "message": ...},
 * when it sets the X-Server-Ex header.
 */
public class ExInfoParser {
    private int extCode = -1;
    private String extMessage;

    public static ExInfoParser parse(byte[] body) throws JSONException {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        ExInfoParser parser = new ExInfoParser();
        parser.extCode = json.optInt("code", -1);
        parser.extMessage = json.optString("message");
        return parser;
    }

    public int getExtCode() {
        return extCode;
    }

    public String getExtMessage() {
        return extMessage;
    }
}
