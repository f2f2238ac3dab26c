/*
 * Holds config-update listeners under type keys. Once per wait, it notifies all of them when the
 * app profile has a fid and SdkConfig has a geo value, or after a short timeout. notifyWhenReady
 * clears firstCall so repeated calls return early, and notifyListeners sets it back after
 * dispatching, which allows another round. Listeners go to ListenerDispatcher, ucc ones before
 * uabtest ones.
 */
package app.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.core.AppProfile;
import app.core.SdkConfig;

import app.util.StringUtils;
import listener.ConfigUpdateListener;

import logging.Logger;

/**
 * <pre>
 *     desc   :配置变化通知器
 * </pre>
 */
public abstract class ConfigChangeNotifier {

    /**
     * Maps a type name to its list of listeners; the getters return the live list, or null when no
     * listener of that type was registered.
     */
    private static Map listeners = new HashMap<String, ArrayList>();
    /**
     * Guards only registration.
     */
    private static Object lock = new Object();
    /**
     * Timer ticks counted in the current wait.
     */
    private volatile static int retryCount = 0;
    /**
     * True when no wait or notification is pending.
     */
    private volatile static boolean firstCall = true;

    public static ArrayList getAbTestListeners() {
        return (ArrayList) listeners.get("uabtest");
    }

    public static ArrayList getUccListeners() {
        return (ArrayList) listeners.get("ucc");
    }

    /**
     * Files a listener under "ucc" or "uabtest".
     */
    public static void registConfingChanedListener(String type, ConfigUpdateListener listener) {
        synchronized (lock) {
            // Creates the list on first use of a type; a listener added twice is notified twice.
            ArrayList list = (ArrayList) listeners.get(type);
            if (list == null) {
                list = new ArrayList();
                listeners.put(type, list);
            }
            list.add(listener);
        }
    }

    /**
     * 监听配置变化
     * @param appId appid
     */
    public static void notifyWhenReady(final String appId) {
        // While a wait is pending, further calls are ignored, not queued.
        if (!firstCall) {
            Logger.debug("TEST--" + "单次启动只允许一次请求");
            return;
        }
        firstCall = false;

        if (getUccListeners() == null && getAbTestListeners() == null) {
            Logger.debug("TEST-- ucc&&abtest not registConfingChanedListener");
            // Nothing waits, so the next call may start one.
            firstCall = true;
            return;
        }
        // fid is checked only for null, so an empty fid counts as present, unlike geo, where blank
        // counts as absent.
        if (AppProfile.get(appId).fid != null && hasGeo()) {
            notifyListeners(appId);
        } else {
            Logger.debug("TEST--当前fid或者geo不存在，循环判断");
            final Timer timer = new Timer();
            // Polls every second and notifies once fid and geo are both present. Once retryCount
            // passes 3, it notifies without them. Each wait counts from 0.
            retryCount = 0;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryCount++;
                    Logger.debug("TEST--" + "TEG" + "-try agin fid number:" + retryCount);
                    if (AppProfile.get(appId).fid != null && hasGeo()) {
                        notifyListeners(appId);
                        timer.cancel();
                    } else if (retryCount > 3) {
                        notifyListeners(appId);
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
        }
    }

    public static boolean hasGeo() {
        if (StringUtils.isBlank(SdkConfig.getInstance().geo)) {
            Logger.debug("TEST--当前不存在GEO");
            return false;
        } else {
            Logger.debug("TEST--当前存在GEO" + SdkConfig.getInstance().geo);
            return true;
        }
    }

    /**
     * 通知监听列表中的回调
     * @param appId appid
     */
    private static void notifyListeners(String appId) {
        Logger.debug("TEST--fid和geo都存在，开始通知回调");
        if (getUccListeners() != null) {
            for (Object callback : getUccListeners()) {
                ListenerDispatcher.dispatch(callback);
            }
        } else {
            Logger.debug("TEST-- ucc not regist ConfingChanedListener");
        }
        if (getAbTestListeners() != null) {
            for (Object callback : getAbTestListeners()) {
                ListenerDispatcher.dispatch(callback);
            }
        } else {
            Logger.debug("TEST-- abtest not regist ConfingChanedListener");
        }
        // Reopens notifyWhenReady for a later round.
        firstCall = true;
    }

}
