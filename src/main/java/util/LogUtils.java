package util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Formats maps and JSON text for the log.
 */
public abstract class LogUtils {

    public static String formatMap(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            builder.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Indents a JSON object or array; other text is returned as it is.
     */
    public static String formatJson(String json) {
        try {
            String text = json.trim();
            if (text.startsWith("{")) {
                return new JSONObject(text).toString(2);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text).toString(2);
            }
        } catch (Exception e) {
            // not JSON: logged as it is
        }
        return json;
    }
}
