package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DataRecord;

/**
 * The stored JSON of a record, with the keys EventCache reads and rewrites when it builds a batch.
 */
public abstract class JsonBuilder {

    public static JSONObject toJson(DataRecord record) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__appid", record.appId);
        // A fid not yet known leaves the key out; EventCache fills it in when it sends.
        json.put("__fid", record.fid);
        json.put("__data_type", record.dataType);
        json.put("__event_name", record.eventName);
        json.put("props", record.props);
        json.put("__data_status", record.dataStatus);
        json.put("elapsed_real_time", record.elapsedRealTime);
        json.put("__event_time", record.eventTime / 1000);
        json.put("__event_ms", record.eventTime);
        json.put("__first_start_time", record.firstStartTime);
        if ("event".equals(record.type)) {
            json.put("__activite_days", record.activeDays);
        }
        return json;
    }
}
