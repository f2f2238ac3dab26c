/*
 * Waits for the Adjust SDK to report a device id and for the app profile to have a fid. It then
 * polls Adjust for attribution and records a non-organic network and tracker name once, as user
 * set-once properties. scheduleAdjustIdCheck starts the first poll, which hands off to
 * scheduleAttributionCheck. Each uses its own Timer, which is cancelled on success or after its
 * retry limit, and a LocalStorage flag keeps the attribution from being recorded twice across
 * runs.
 */
package app.sync;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.core.AppProfile;
import app.core.EventTracker;

import common.DeviceInfo;
import app.util.LocalStorage;

import logging.Logger;
import app.util.StringUtils;

/**
 * <pre>
 *     desc   :Adjust归因回调同步任务
 * </pre>
 */
public class AdjustSync {

    /**
     * Static and never reset, so failed polls add up across instances and calls; once the count is
     * past 50, a later loop stops on its first miss.
     */
    private static int adjustIdRetries = 0;
    /**
     * Also static and never reset; once the count is past 3, a later attribution loop stops on its
     * first null result.
     */
    private static int attributionRetries = 0;

    private boolean enabled = false;
    LocalStorage prefs = null;

    Timer idTimer = null;
    Timer attributionTimer = null;

    protected String appId;

    public AdjustSync(String appId) {
        this.appId = appId;
        // Without the Adjust SDK on the classpath, scheduleAdjustIdCheck returns at once and no
        // Adjust class is used.
        this.enabled = DeviceInfo.isClassPresent("com.adjust.sdk.Adjust");
        Logger.debug(enabled ? "AdjustSyncData存在Adjust SDK" : "AdjustSyncData不存在Adjust SDK");
        prefs = LocalStorage.getInstance();
    }

    private boolean isAttributionSet() {
        // Set by trackAttribution and false until then.
        return prefs.getBoolean("IS_EVEN_ADJST_FIRST", false);
    }

    private boolean hasAdjustIdAndFid() {
        String adjustId = Adjust.getAdid();
        Logger.debug("AdjustSyncData检查adjstid和fid是否存在,adjstid：" + adjustId + " __fid:" + AppProfile.get(appId).fid);
        // Both the Adjust id and the fid must be non-empty.
        return !StringUtils.isEmpty(adjustId)
                && !StringUtils.isEmpty(AppProfile.get(appId).fid);
    }

    private void scheduleAttributionCheck() {
        if (null == prefs) return;
        if (isAttributionSet()) {
            return;
        }
        // Reuses an existing timer, so a second call adds another task to it.
        if (null == attributionTimer) {
            attributionTimer = new Timer();
        }
        // First poll 20 s after scheduling, then every second; it stops once attribution is
        // non-null or when the retry count passes 3.
        attributionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    AdjustAttribution adjustAttribution = Adjust.getAttribution();
                    if (adjustAttribution != null) {
                        trackAttribution(adjustAttribution);
                        attributionTimer.cancel();
                        attributionTimer = null;
                    } else {
                        Logger.debug("AdjustSyncData setUserOnce adjustAttribution为空");
                        attributionRetries += 1;
                        if (attributionRetries > 3) {
                            Logger.debug("AdjustSyncData setUserOnce adjustAttribution不存在，下次再获取");
                            attributionTimer.cancel();
                            attributionTimer = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(e.getMessage());
                }
            }
        }, 1000 * 20, 1000);
    }

    private void trackAttribution(AdjustAttribution adjustAttribution) {
        // Organic attribution is skipped without setting the flag, yet the poll still stops, so
        // only a later schedule can record it.
        if (adjustAttribution.network.equals("Organic")) {
            Logger.debug("AdjustSyncData归因数据无效，不进行setUsetOnce\n network:" + adjustAttribution.network + " trackerName:" + adjustAttribution.trackerName);
            return;
        }
        if (isAttributionSet()) {
            return;
        }
        // The flag is set before tracking, so a repeated result cannot record twice.
        prefs.putBoolean("IS_EVEN_ADJST_FIRST", true);
        Logger.debug("AdjustSyncData" + "setUserOnce YFDataAgent.trackUserSetOnce" + "\n network:" + adjustAttribution.network + " trackerName:" + adjustAttribution.trackerName);
        Map<String, Object> properties = new HashMap<>();
        properties.put("__network_name", adjustAttribution.network);
        properties.put("eas_tracker_name", adjustAttribution.trackerName);
        EventTracker.trackUserSetOnce(properties);
    }

    public void scheduleAdjustIdCheck() {
        if (!this.enabled) {
            return;
        }
        if (null == this.idTimer) {
            this.idTimer = new Timer();
        }

        Logger.debug("AdjustSyncData" + "even_adjst");

        // First poll after 20 s, then every 10 s; with a fresh counter, the 51st miss, at about
        // 520 s, ends the loop.
        idTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (hasAdjustIdAndFid()) {
                        scheduleAttributionCheck();
                        idTimer.cancel();
                        idTimer = null;
                    } else {
                        adjustIdRetries += 1;
                        if (adjustIdRetries > 50) {
                            Logger.debug("AdjustSyncData实例不存在，直接结束循环");
                            idTimer.cancel();
                            idTimer = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(e.getMessage());
                }
            }
        }, 1000 * 20, 10000);
    }

}
