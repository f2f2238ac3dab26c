/*
 * Collects facts about the running app and device: the version name, manifest meta-data values, OS
 * and hardware strings, language, and whether the screen is tablet-sized. buildDeviceParams
 * combines these with identifiers cached in LocalStorage into one JSON object. Where the optional
 * analytics agent class can be loaded, it falls back to SdkConfig for values that are not cached.
 */
package common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkConfig;
import app.util.LocalStorage;
import app.util.StringUtils;

public abstract class DeviceInfo {

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException is
     * turned into false.
     */
    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isYfAnalyticsAvailable() {
        // Tests for a fixed analytics agent class name. buildDeviceParams uses this check to
        // decide whether SdkConfig values may fill in the gaps.
        return isClassPresent("com.zenratra.sdk.dataacqu.YFDataAgent");
    }

    /**
     * Returns "" when the package lookup throws, and otherwise the manifest versionName, which can
     * itself be null.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return info.versionName;
    }

    /**
     * Returns false for an empty key, a missing meta-data bundle or any lookup exception. A key
     * that is absent from the bundle also reads as false.
     */
    public static Boolean getMetaBoolean(Context context,String key) {
        if (TextUtils.isEmpty(key))
            return false;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData.getBoolean(key);
            }

        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        return false;
    }

    public static JSONObject buildDeviceParams(Context context) {
        // The first try block writes every key, with JSONObject.NULL placeholders for the cached
        // identifiers. This keeps the keys present even if the second block fails partway. If the
        // first block throws, the partly filled object is returned as it stands.
        LocalStorage cacheUtil = LocalStorage.getInstance(context.getApplicationContext());
        JSONObject paramsJson = new JSONObject();
        boolean isTab = isTablet(context);
        String appVersion = getAppVersion(context);

        try {
            paramsJson.put("__current_version", appVersion);
            paramsJson.put("__pkg_name", context.getPackageName());
            // The platform field is always the number 1 and the device type is "pad" or "phone"
            // according to isTablet.
            paramsJson.put("__platform", 1);
            paramsJson.put("__os_version", getOsVersion());
            paramsJson.put("__device_vender", getManufacturer());
            paramsJson.put("__device_model", getModel());
            paramsJson.put("__device_type", isTab ? "pad" : "phone");
            paramsJson.put("__language", getLanguage());
            String store = getMetaString(context,"APP_STORE");
            paramsJson.put("__store", StringUtils.isNotEmpty(store) ? store : JSONObject.NULL);
            paramsJson.put("__sdk_version", JSONObject.NULL);
            paramsJson.put("__did", JSONObject.NULL);
            paramsJson.put("__fid", JSONObject.NULL);
            paramsJson.put("__reg", JSONObject.NULL);
            paramsJson.put("__first_start_time", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            return paramsJson;
        }

        // Cached values are keyed partly by the meta-data app id, so fid and first start time are
        // stored per app. Empty cached strings are written as JSONObject.NULL, and a missing first
        // start time is written as 0 rather than null. The "appid" key is only added here, so it
        // is absent if this block throws before reaching it.
        try {
            String appId = getMetaString(context,"EAS_APP_ID");
            String sdkVersion = "";
            String deviceId = "";
            String fid = "";
            String reg = "";
            long firstStartTime = 0L;
            if (cacheUtil != null) {
                sdkVersion = cacheUtil.getString("eas_sdk_version");
                deviceId = cacheUtil.getString("__did");
                fid = cacheUtil.getString("__fid_" + appId);
                reg = cacheUtil.getString("__reg_reo_count");
                firstStartTime = cacheUtil.getLong("__first_start_time_" + appId, 0);
                Logger.debug("-- ParmUtils.cacheUtils 获取缓存中的eas参数 eas_sdk_version:" + sdkVersion
                                + " did:" + deviceId + " fid:" + fid + " reg:" + reg + " appid:" + appId
                        +" first_start_time:"+firstStartTime);
            }

            // SdkConfig fills only values the cache left empty, so a cached sdk version or device
            // id always wins.
            if(isYfAnalyticsAvailable()){
                if(!StringUtils.isNotEmpty(sdkVersion)) {
                    sdkVersion = SdkConfig.getInstance().sdkVersion;
                }

                if(!StringUtils.isNotEmpty(deviceId)) {
                    deviceId = SdkConfig.getInstance().deviceId;
                }
            }

            paramsJson.put("appid", StringUtils.isNotEmpty(appId) ? appId : JSONObject.NULL);
            paramsJson.put("__sdk_version", StringUtils.isNotEmpty(sdkVersion) ? sdkVersion : JSONObject.NULL);
            paramsJson.put("__did", StringUtils.isNotEmpty(deviceId) ? deviceId : JSONObject.NULL);
            paramsJson.put("__fid", StringUtils.isNotEmpty(fid) ? fid : JSONObject.NULL);
            paramsJson.put("__reg", StringUtils.isNotEmpty(reg) ? reg : JSONObject.NULL);
            paramsJson.put("__first_start_time", firstStartTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsJson;
    }

    public static String getLanguage() {
        String language = "";
        Locale systemLocale;
        // From API 24 the first entry of the user's locale list is used instead of the default
        // locale. A Chinese locale becomes "tw" for the Traditional (Hant) script and "zh" for
        // Simplified (Hans). Any other language keeps its plain code, including Chinese with no
        // script.
        if (Build.VERSION.SDK_INT >= 24) {
            systemLocale = LocaleList.getDefault().get(0);
        } else {
            systemLocale = Locale.getDefault();
        }

        language = systemLocale.getLanguage();
        if (language.contains("zh") && systemLocale.getScript().contains("Hant")) {
            language = "tw";
        } else if (language.contains("zh") && systemLocale.getScript().contains("Hans")) {
            language = "zh";
        }
        return language;
    }

    /**
     * Blank build strings are reported as "UNKNOWN"; other values are trimmed. getModel and
     * getOsVersion follow the same rule.
     */
    public static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return StringUtils.isEmpty(manufacturer) ? "UNKNOWN" : manufacturer.trim();
    }

    /**
     * Returns null for an empty key, for missing meta-data, for a key that is not a string, or
     * when the lookup throws. The exception is swallowed without logging.
     */
    public static String getMetaString(Context context,String key) {
        String value = null;

        if (TextUtils.isEmpty(key))
            return value;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null)
                    value = bundle.getString(key);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public static String getModel() {
        String model = Build.MODEL;
        return StringUtils.isEmpty(model) ? "UNKNOWN" : model.trim();
    }

    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        return StringUtils.isEmpty(version) ? "UNKNOWN" : version.trim();
    }

    public static boolean isTablet(Context context) {
        // screenLayout & 0x0F is the screen size class. Values of 3 (large) and above count as a
        // tablet.
        return (context.getResources().getConfiguration().screenLayout & 0x0F) >= 0x03;
    }
}
