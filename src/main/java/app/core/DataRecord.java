package app.core;

import android.os.SystemClock;

import org.json.JSONObject;

import app.util.TimeSync;

/**
 * One record of an app: an event ("track") or a change of user properties ("user_set",
 * "user_setonce", "user_add"), with the app's fid and day count and the time it was made.
 */
public class DataRecord {
    public String appId;
    /** "event" or "user": the table DataSender stores it in */
    public String type;
    public String dataType;
    public String eventName;
    public JSONObject props;
    public String fid;
    /** 1 while the clock is not yet synced */
    public int dataStatus;
    public long elapsedRealTime;
    /** ms */
    public long eventTime;
    public long firstStartTime;
    public int activeDays;

    public DataRecord(String appId, String dataType, String eventName, JSONObject props) {
        AppProfile profile = AppProfile.get(appId);
        this.appId = appId;
        this.dataType = dataType;
        this.eventName = eventName;
        this.props = props;
        this.fid = profile.fid;
        this.dataStatus = TimeSync.getInstance().synced ? 0 : 1;
        this.elapsedRealTime = SystemClock.elapsedRealtime();
        this.eventTime = TimeSync.getInstance().getCurrentTime();
        this.firstStartTime = profile.firstStartTime;
        this.activeDays = profile.activeDays;
    }
}
