/*
 * Sets up the tracker with init, then makes one instance per app with createInstance, which loads
 * or requests the app's fid, works out its first start and active days, and fetches its config.
 * Records go to DataSender, which init starts along with its timer, and DataSender is also told to
 * send on every activity pause. The static calls record for the appId of the last createInstance,
 * while the instance methods use their own. createInstance and requestFid need init to have run
 * first, because they use the context and LocalStorage.getInstance() that init sets up.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.Callback;
import app.send.DataSender;
import app.sync.AdjustSync;
import app.sync.ConfigChangeNotifier;
import app.util.HashUtil;
import app.util.HttpUtil;
import app.util.LocalStorage;
import app.util.NetworkState;
import app.util.StringUtils;
import app.util.TimeSync;
import common.DeviceInfo;
import logging.Logger;

/**
 * <pre>
 *     desc   :埋点入口
 * </pre>
 * init sets the tracker up; createInstance gives the instance of an app, whose records go out
 * through DataSender. The static track calls record for the app of the last createInstance.
 */
public class EventTracker {
    /**
     * One day in ms, used to turn the time since the first start into whole days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Application context from init, so that holding it does not keep the activity alive;
     * requestFid reads it.
     */
    private static Context context;
    private final String appId;

    private EventTracker(String appId) {
        this.appId = appId;
    }

    public static void setDebug(boolean debug) {
        Logger.setEnabled(debug);
    }

    /**
     * Reads the device id, the time and the region, starts the sender, its timer and the send on
     * pause, and deletes expired records. Then onClear, or onNotify when the set-up fails.
     */
    public static void init(Activity activity, Callback callback) {
        try {
            context = activity.getApplicationContext();
            LocalStorage storage = LocalStorage.getInstance(context);
            NetworkState.getInstance(context);
            SdkConfig config = SdkConfig.getInstance();
            config.inland = DeviceInfo.getMetaBoolean(context, "APP_INLAND");
            config.deviceId = storage.getString("__did");
            // getString returns "" for a missing key, so the first run makes a UUID and stores it,
            // and later runs reuse it.
            if (StringUtils.isBlank(config.deviceId)) {
                config.deviceId = HashUtil.randomUuid();
                storage.putString("__did", config.deviceId);
            }
            storage.putString("eas_sdk_version", config.sdkVersion);
            // Runs on its own thread so that init does not wait on the time check.
            new Thread(() -> TimeSync.getInstance().isCalibrated()).start();
            // The REG answer arrives asynchronously, so geo and region stay unset for a while
            // after init returns, and a failed request only logs.
            HttpUtil.get(HttpUtil.getUrl("REG"), null, null, false, new JsonCallback("REG") {
                @Override
                void onJson(JSONObject json) {
                    SdkConfig.getInstance().geo = json.optString("geo");
                    SdkConfig.getInstance().region = json.optString("region");
                    LocalStorage.getInstance().putString("__reg_reo_count", SdkConfig.getInstance().region);
                }
            });
            // The sender is initialised before expired records are cleaned and before its timer
            // starts.
            DataSender.getInstance().init(context);
            DataSender.cleanExpiredData();
            DataSender.getInstance().startTimer();
            activity.getApplication().registerActivityLifecycleCallbacks(new PauseSender());
        } catch (Exception e) {
            Logger.error("init error:" + e.getMessage());
            callback.onNotify(e.getMessage());
            return;
        }
        callback.onClear();
    }

    /**
     * The instance of an app: its stored fid (else fetched), first start and active days, its
     * config (fetched), the config-change notice once fid and geo are known, and the attribution
     * sync.
     */
    public static EventTracker createInstance(final String appId) {
        // This appId becomes the one that trackEvent, trackUserSetOnce and getFid use, so a later
        // createInstance for another app redirects them.
        SdkConfig.getInstance().appId = appId;
        LocalStorage storage = LocalStorage.getInstance();
        AppProfile profile = AppProfile.get(appId);
        // An empty stored value starts a request, and profile.fid stays unset until the answer
        // arrives; records made meanwhile carry no fid.
        String fid = storage.getString("__fid_" + appId);
        if (StringUtils.isNotEmpty(fid)) {
            profile.fid = fid;
        } else {
            requestFid(appId);
        }
        long now = TimeSync.getInstance().getCurrentTime();
        profile.firstStartTime = storage.getLong("__first_start_time_" + appId, 0);
        // The default of 0 marks an app that has never started, so its first start is stored once
        // and kept afterwards.
        if (profile.firstStartTime <= 0) {
            profile.firstStartTime = now;
            storage.putLong("__first_start_time_" + appId, now);
        }
        // Integer division counts whole days from the first start, plus one. For example, a first
        // start 3 days and 5 hours ago gives 3 + 1 = 4, and a first start on the same day gives 1.
        profile.activeDays = (int) ((now - profile.firstStartTime) / DAY) + 1;
        requestConfig(appId);
        ConfigChangeNotifier.notifyWhenReady(appId);
        new AdjustSync(appId).scheduleAdjustIdCheck();
        return new EventTracker(appId);
    }

    private static void requestFid(final String appId) {
        String body = DeviceInfo.buildDeviceParams(context).toString();
        // The answer is stored only if its fid is non-empty, so an empty answer leads to another
        // request on the next createInstance.
        HttpUtil.post(HttpUtil.getUrlForAppidCom("FID", appId), null, body, false, new JsonCallback("FID") {
            @Override
            void onJson(JSONObject json) {
                String fid = json.optString("fid");
                if (StringUtils.isNotEmpty(fid)) {
                    AppProfile.get(appId).fid = fid;
                    LocalStorage.getInstance().putString("__fid_" + appId, fid);
                }
            }
        });
    }

    /**
     * The app's config: event filters (property to dropped values), send limit and interval (s),
     * retention (ms), record limit and test devices. A missing setting keeps its value.
     */
    private static void requestConfig(final String appId) {
        HttpUtil.get(HttpUtil.getUrlForAppidCom("CONFIG", appId), null, null, false, new JsonCallback("CONFIG") {
            @Override
            void onJson(JSONObject json) {
                // The filters are rebuilt from scratch on each answer, so an answer without
                // "filters" leaves the app with none. Each value is a list of the property values
                // whose events are dropped.
                Map<String, Object> filters = new HashMap<>();
                JSONObject filterJson = json.optJSONObject("filters");
                if (filterJson != null) {
                    for (Iterator<String> keys = filterJson.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        filters.put(key, toList(filterJson.optJSONArray(key)));
                    }
                }
                AppProfile.get(appId).eventFilters = filters;
                // Each setting uses its current value as the fallback, so a missing key keeps it.
                SdkConfig.sendLimit = json.optInt("send_limit", SdkConfig.sendLimit);
                SdkConfig.dataRetentionTime = json.optLong("retention", SdkConfig.dataRetentionTime);
                SdkConfig.configMaxRecords = json.optInt("max_records", SdkConfig.configMaxRecords);
                // Like the filters, the test device list is replaced, so a missing key empties it.
                List<String> devices = new ArrayList<>();
                for (Object device : toList(json.optJSONArray("test_devices"))) {
                    devices.add(String.valueOf(device));
                }
                SdkConfig.getInstance().testDeviceIds = devices;
                int interval = json.optInt("send_interval", SdkConfig.sendInterval);
                // The timer is restarted only on a real change. For example, 15 to 30 restarts it
                // with the new interval, while 15 to 15 leaves it running.
                if (interval != SdkConfig.sendInterval) {
                    SdkConfig.sendInterval = interval;
                    DataSender.getInstance().startTimer();
                }
            }
        });
    }

    /**
     * A null array gives an empty list; elements are added as opt returns them.
     */
    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * The fid of the app of the last createInstance, which is null until it is loaded or fetched.
     */
    public static String getFid() {
        return AppProfile.get(SdkConfig.getInstance().appId).fid;
    }

    /**
     * Properties that are not a JSON object drop the event, with only a logged error; blank text
     * records the event with no properties.
     */
    public static void trackEvent(String eventName, String properties) {
        JSONObject props = parse(properties);
        if (props != null) {
            DataSender.getInstance().saveEventData(new DataRecord(SdkConfig.getInstance().appId, "track", eventName, props));
        }
    }

    /**
     * A map has nothing to parse, so this call always records, for the current app.
     */
    public static void trackUserSetOnce(Map<String, Object> properties) {
        DataSender.getInstance().saveUserData(new DataRecord(SdkConfig.getInstance().appId, "user_setonce", null, new JSONObject(properties)));
    }

    public void reportUserInfo(String properties) {
        saveUser("user_set", properties);
    }

    public void setFirstUserInfo(String properties) {
        saveUser("user_setonce", properties);
    }

    public void addUserProperty(String properties) {
        saveUser("user_add", properties);
    }

    /**
     * The instance's own appId is used here, not the one of the last createInstance.
     */
    private void saveUser(String dataType, String properties) {
        JSONObject props = parse(properties);
        if (props != null) {
            DataSender.getInstance().saveUserData(new DataRecord(appId, dataType, null, props));
        }
    }

    /** Blank text gives no properties; text that is not a JSON object gives null. */
    private static JSONObject parse(String properties) {
        // Blank text still yields a record, with an empty props object.
        if (StringUtils.isBlank(properties)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(properties);
        } catch (JSONException e) {
            Logger.error("properties are not json:" + properties);
            return null;
        }
    }

    /** Parses a 2xx answer's body as JSON. */
    private abstract static class JsonCallback implements HttpUtil.Callback {
        /**
         * Names the request in log lines only.
         */
        private final String type;

        JsonCallback(String type) {
            this.type = type;
        }

        abstract void onJson(JSONObject json);

        @Override
        public void onSuccess(HttpUtil.Response response) {
            // Bad JSON and exceptions from onJson are logged only, with no retry; the settings
            // keep their earlier values.
            try {
                onJson(new JSONObject(response.body));
            } catch (Exception e) {
                Logger.error(type + " answer error:" + e.getMessage());
            }
        }

        @Override
        public void onFailure(HttpUtil.Response response) {
            // Failed requests are only logged.
            Logger.error(type + " request error:" + response.statusCode + ":" + response.errorMessage);
        }
    }

    /** Sends the stored records when an activity pauses. */
    private static class PauseSender implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            // Runs on every pause of any activity of the application, not only the one passed to
            // init.
            DataSender.getInstance().triggerSend(3);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
