/*
 * Wraps the event-tracking SDK used by SdkBridge.trackPoint. The constructor starts SDK
 * initialization, and the callback's onClear creates the shared tracker instance, copies the fid
 * into SdkBridge, and then starts remote config, so config loading waits for tracking. Until then
 * pointSdk is null, and the public methods here log and drop their data. trackEvent routes three
 * reserved event ids to user-profile calls, adds the order id to payment events, and forwards all
 * others unchanged.
 */
package sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cocos.game.AppActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.EventTracker;
import app.callback.Callback;
import jsbridge.SdkBridge;

/**
 * 初始化埋点
 */
public class PointTool {
    /**
     * Static, so it is shared by every PointTool; only the init callback sets it.
     */
    public static EventTracker pointSdk;//埋点
    private AppActivity activity;

    public PointTool(AppActivity app) {
        activity = app;
        Log.e("=POINT=", "PointTool初始化:");
        EventTracker.setDebug(true);

        //参数1：activity实例。参数2：回调
        EventTracker.init(activity, new Callback() {
            @Override
            public void onNotify(String s) {
                // onNotify is treated as initialization failure: no instance is created, fid stays
                // null, and remote config is not started from here.
                Log.d("=POINT=", ">>> 初始化失败埋点");
            }

            @Override
            public void onClear() {
                Log.d("=POINT=", ">>> 初始化成功埋点实例");
                pointSdk = EventTracker.createInstance("YOUR_APP_ID");

                SdkBridge.fid = EventTracker.getFid();

                Log.d("=POINT=", ">>> 获取fid:" + SdkBridge.fid);
                //埋点初始化后,开始初始化云控
                SdkBridge.initConfig();
            }
        });
    }

    /**
     * 自定义事件
     *
     * @param eventId  自定义事件名称
     * @param paramStr 自定义事件参数
     */
    public void trackEvent(String eventId, String paramStr) {

        if (pointSdk == null) {
            Log.e("=POINT=", "没有埋点实例？");
            return;
        }

        // eventId must not be null, or equals throws NullPointerException.
        if (eventId.equals("runUserFirst")) {
            setFirstUserInfo(paramStr);
        } else if (eventId.equals("runUserInfo")) {
            reportUserInfo(paramStr);
        } else if (eventId.equals("runUserAdd")) {
            addUserProperty(paramStr);
        } else if (eventId.equals("eas_iap")) {
            try {
                JSONObject jsonObject = new JSONObject(paramStr);
                // SdkBridge.orderId is added under eas_orderid; with a null order id, org.json
                // removes the key instead of writing null. Params that fail to parse drop the
                // whole event.
                jsonObject.put("eas_orderid", SdkBridge.orderId);
                Log.e("=POINT=", eventId + " 埋点支付 " + jsonObject.toString());
                EventTracker.trackEvent(eventId, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("=POINT=", eventId + " 埋点 " + paramStr);
            // Plain events go through the static EventTracker.trackEvent, not the pointSdk
            // instance, but still only after the null check above.
            EventTracker.trackEvent(eventId, paramStr);
        }
    }

    /**
     * 添加用户属性
     */
    public void addUserProperty(String paramStr) {
        // The public methods repeat the null check because they can be called directly, not only
        // through trackEvent.
        if (pointSdk == null)
            Log.e("=POINT=","没有埋点实例？");
        else{
            pointSdk.addUserProperty(paramStr);
        Log.e("=POINT=","runUserAdd====="+paramStr);
        }

    }

    public void setFirstUserInfo(String paramStr) {
        if (pointSdk == null)
            Log.e("=POINT=","没有埋点实例？");
        else{
            pointSdk.setFirstUserInfo(paramStr);
        Log.e("=POINT=","runUserFirst====="+paramStr);
        }
    }
    /**
     * 上报当前用户信息
     */
    public void reportUserInfo(String paramStr) {
        if (pointSdk == null) {
            Log.e("=POINT=", "没有埋点实例？");
            return;
        }
        // paramStr must not be null. An empty string reports the app version instead, and only
        // if the package lookup succeeds.
        if (paramStr.equals("")) {
            try {
                //获取packagemanager的实例
                PackageManager packageManager = activity.getPackageManager();
                //获取当前应用的包信息
                PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                HashMap<String, String> props = new HashMap<>();
                props.put("current_version", packInfo.versionName);
                paramStr = new JSONObject(props).toString();
                pointSdk.reportUserInfo(paramStr);
                Log.e("=POINT=", "runUserInfo=====" + paramStr);
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else {
            pointSdk.reportUserInfo(paramStr);
        }

    }
}
