/*
 * Connects a Cocos game to the Zeus SDK modules: platform, ads, analytics, user, cd-key and
 * anti-addiction. The constructor starts the platform and ad modules and registers the single
 * reward-video listener. Public methods forward game requests to SDK singletons and send answers
 * back with CocosJsbBridge.backFunc, under tags such as "getState", "showVideo" or "sensitive". Ad
 * results arrive later through that listener, not as return values. Prop reports are parsed from
 * JSON into PropsInfo lists by parsePropsList, and malformed JSON is printed and dropped, so the
 * analytics call is skipped.
 */
package sdk;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zeus.ads.api.ZeusAds;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.reward.IRewardVideoAdListener;
import com.zeus.ads.api.reward.ZeusRewardVideoAd;
import com.zeus.analytics.api.ZeusAnalytics;
import com.zeus.analytics.api.entity.PropsInfo;
import com.zeus.cdkey.api.OnUseCdKeyListener;
import com.zeus.cdkey.api.ZeusCdkey;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.api.base.OnZeusInitListener;
import com.zeus.indulgence.api.ZeusIndulgence;
import com.zeus.user.api.ZeusUser;
import com.zeus.user.api.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jsbridge.SdkBridge;

public class ZeusController {
    /**
     * Held for the calls that need an Activity: showing ads, the user center and the cd-key
     * center.
     */
    private AppActivity activity;
    private boolean sdkReady = false;

    /**
     * The platform is initialized before the ads. The reward-video listener is registered only
     * here, so an instance must exist before loadAndShowRewardVideo for ad results to reach the
     * game.
     */
    public ZeusController(AppActivity activity) {
        this.activity = activity;
        Log.e("=ZeusCtrl=", "PointTool初始化:");
        // 平台基础模块初始化
        ZeusPlatform.getInstance().init(activity, new OnZeusInitListener() {
            // 用户隐私政策协议点击同意的回调
            @Override
            public void onPrivacyPolicyAccept() {
                try {
                    String deviceId;
                    // On Android 10 (Q) and later the device id is Settings.Secure.ANDROID_ID;
                    // older devices report Build.SERIAL instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        deviceId = Build.SERIAL;
                    }

                    // ISO country code of the current locale, for example "CN", or an empty string
                    // when the locale has no country.
                    String country = activity.getResources().getConfiguration().locale.getCountry();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device_id", deviceId);
                    jsonObject.put("area", country);
                    // Sent as "runUserInfo" with a payload like {"device_id":"…","area":"CN"},
                    // once the user accepts the privacy policy.
                    SdkBridge.trackPoint("runUserInfo", jsonObject.toString());
                } catch (JSONException e) {
                    // A JSON failure only skips this tracking point; initialization continues.
                    e.printStackTrace();
                }
            }



            // 游戏内切换账号之后的回调
            @Override
            public void onSwitchUserAccount(UserInfo userInfo) {
            }

        });
//        初始化广告
        ZeusAds.getInstance().init(activity);
//        set广告回调
        ZeusRewardVideoAd.getInstance().setAdListener(new IRewardVideoAdListener() {

            // 视频广告填充
            @Override
            public void onAdLoaded() {

            }

            // 视频广告展示
            @Override
            public void onAdShow(AdPlatform adPlatform, String placeId) {

            }

            // 视频广告达到奖励条件
            @Override
            public void onAdReward() {
                // The game gets two "showVideo" callbacks, the result first and DISMISSED last.
                // Keep this order, because onAdClose sends nothing, so DISMISSED is only sent from
                // here, from onAdRewardFailed and from onAdError.
                CocosJsbBridge.backFunc("showVideo", AdState.SUCC.getValue());
                CocosJsbBridge.backFunc("showVideo", AdState.DISMISSED.getValue());
            }

            // 视频广告未达到奖励条件
            @Override
            public void onAdRewardFailed() {
                // Same two-callback order as onAdReward, but the first value is FAIL.
                CocosJsbBridge.backFunc("showVideo", AdState.FAIL.getValue());
                CocosJsbBridge.backFunc("showVideo", AdState.DISMISSED.getValue());
            }

            // 视频广告关闭
            @Override
            public void onAdClose(AdPlatform adPlatform, String placeId) {

            }

            // 视频广告点击
            @Override
            public void onAdClick(AdPlatform adPlatform, String placeId) {

            }

            // 视频广告错误回调
            @Override
            public void onAdError(int code, String message) {
                // An ad error is reported to the game exactly like a failed reward; the error code
                // and message are not passed on.
                CocosJsbBridge.backFunc("showVideo", AdState.FAIL.getValue());
                CocosJsbBridge.backFunc("showVideo", AdState.DISMISSED.getValue());
            }

            // 视频广告播放完成
            @Override
            public void onVideoPlayFinish() {

            }

            // 视频广告播放开始
            @Override
            public void onVideoPlayStart() {

            }
        });
    }


    public void exitApp() {
        ZeusPlatform.getInstance().exitGame();
    }

    // 反馈一下渠道名给游戏
    public void reportChannelName() {
        // The channel name is passed to the game unchanged as the "getChannelName" value.
        CocosJsbBridge.backFunc("getChannelName", ZeusPlatform.getInstance().getChannelName());
    }

    // 反馈一些渠道状态给游戏
    public void reportSwitchState(String name) {
        // The boolean switch state is sent as the string "1" or "0", because backFunc carries
        // strings.
        CocosJsbBridge.backFunc("getState", ZeusPlatform.getInstance().getSwitchState(name) ? "1" : "0");
    }

    // 反馈一下标准时间戳
    public void reportStandardTime() {
        // The standard time is converted to its decimal string before it is sent under "getTime".
        CocosJsbBridge.backFunc("getTime", String.valueOf(ZeusPlatform.getInstance().getStandardTime()));
    }

    // 判断当前是否有视频广告可以播放
    public void reportVideoReady() {
        // Readiness is checked at call time and sent as "1" or "0" under "hadVideo".
        CocosJsbBridge.backFunc("hadVideo", ZeusRewardVideoAd.getInstance().isReady() ? "1" : "0");
    }


    public void setPlayingGame(String type) {
        // Only the exact, case-sensitive string "in" marks the game as being played. Any other
        // value, such as "out" or "IN", sets false, and a null type throws NullPointerException.
        ZeusIndulgence.getInstance().setPlayingGame(type.equals("in"));
    }

    // 反馈下道具消耗的数据
    //  {
    //  "scene":"消耗的场景ID",
    //  "reason":"消耗的缘由",
    //  "propsInfoList":[
    //      {
    //          "propsId":"消耗道具id",
    //          "beforeNum":"消耗前数量",
    //          "afterNum":"消耗后剩余数量",
    //          "propsNum":"消耗个数"
    //      }
    //      ]
    //  }
    public void reportPropsConsume(String propsInfoStr) {
        try {
            // getString and getJSONArray throw when a key is missing, so one absent field drops
            // the whole report.
            JSONObject propsInfoObj = new JSONObject(propsInfoStr);
            String sceneID = propsInfoObj.getString("scene");
            String reasonID = propsInfoObj.getString("reason");
            JSONArray propsInfoArr = propsInfoObj.getJSONArray("propsInfoList");

            // A bad entry in the list also throws, so no partial list is ever reported.
            List<PropsInfo> propsInfoList = parsePropsList(propsInfoArr);

            ZeusAnalytics.getInstance().propsConsume(sceneID, reasonID, propsInfoList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 反馈下道具获得的数据
    //  {
    //  "scene":"获得的场景ID",
    //  "reason":"获得的缘由",
    //  "propsInfoList":[
    //      {
    //          "propsId":"获得道具id",
    //          "beforeNum":"获得前数量",
    //          "afterNum":"获得后剩余数量",
    //          "propsNum":"获得个数"
    //      }
    //      ]
    //  }
    public void reportPropsGet(String propsInfoStr) {
        try {
            JSONObject propsInfoObj = new JSONObject(propsInfoStr);
            String sceneID = propsInfoObj.getString("scene");
            String reasonID = propsInfoObj.getString("reason");
            JSONArray propsInfoArr = propsInfoObj.getJSONArray("propsInfoList");

            List<PropsInfo> propsInfoList = parsePropsList(propsInfoArr);

            // Same parsing and failure rules as reportPropsConsume; only the analytics call
            // differs.
            ZeusAnalytics.getInstance().propsGet(sceneID, reasonID, propsInfoList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void rateGame() {
        Log.e("=ZeusCtrl=", "五星好评gotoMarket");
        // The reward string from the market callback is ignored, so the game receives no answer
        // for rating.
        ZeusPlatform.getInstance().gotoMarket(new OnRewardCallback() {
            @Override
            public void onReward(String s) {

            }
        });
    }

    public void openLeisureGameSubject() {
        ZeusUser.getInstance().leisureGameSubject();
    }

    public void showUserCenter() {
        ZeusPlatform.getInstance().showUserCenter(activity);
    }

    public void checkSensitiveWords(String name) {
        // The text is checked as a nickname. Both outcomes answer under "sensitive", reusing the
        // AdState FAIL and SUCC values.
        ZeusPlatform.getInstance().sensitiveWordsCheck(name, ContentType.NICKNAME, new OnSensitiveWordsCheckListener() {
            @Override
            public void onFailed(int errcode, String errmsg) {
                Log.e("=ZeusCtrl=", errcode + " sensitiveCheck 验证不通过:" + errmsg);
                CocosJsbBridge.backFunc("sensitive", AdState.FAIL.getValue());
            }

            @Override
            public void onSuccess(String information) {
                Log.e("=ZeusCtrl=", " sensitiveCheck 验证通过:" + information);
                CocosJsbBridge.backFunc("sensitive", AdState.SUCC.getValue());
            }
        });
    }


    /**
     * 显示兑换码输入中心
     */
    public void showCdKeyCenter() {
        ZeusCdkey.getInstance().showCdKeyCenter(activity, new OnUseCdKeyListener() {
            @Override
            public void onSuccess(String rewardInfo) {
                // On success the game receives the raw reward info string.
                CocosJsbBridge.backFunc("showCdKey", rewardInfo);
            }

            @Override
            public void onFailed(int code, String message) {
                // On failure the text is "code: message", for example code 3 with message "used"
                // gives "3: used". The game must tell success from failure by content, since both
                // use the "showCdKey" tag.
                CocosJsbBridge.backFunc("showCdKey", code + ": " + message);
            }
        });
    }


    /**
     * 播放激励视频广告 1
     */
    public void loadAndShowRewardVideo(String placeId) {
        Log.e("=ZeusCtrl=", "加载并展示激励视频广告1");
        // Returns immediately; the outcome reaches the game only as "showVideo" callbacks from the
        // listener set in the constructor.
        ZeusRewardVideoAd.getInstance().loadAndShow(activity, placeId);
    }


    public void startPlayingGame() {
        ZeusAnalytics.getInstance().startPlayingGame();
    }

    public void startGuide(int type) {
        ZeusAnalytics.getInstance().startNewUserGuide(type);
    }

    public void endNewUserGuide(int type) {
        ZeusAnalytics.getInstance().endNewUserGuide(type);
    }


    /**
     * Event names are matched case-sensitively; an unknown eventType is silently ignored.
     */
    public void reportLevelEvent(String eventType, String levelIndex) {
        if (eventType.equals("onUnlockLevel")) {
            ZeusAnalytics.getInstance().onUnlockLevel(levelIndex);
        } else if (eventType.equals("onLevelStart")) {
            // Level start is reported with an empty string as the second argument.
            ZeusAnalytics.getInstance().onLevelStart(levelIndex, "");
        } else if (eventType.equals("onLevelGiveUp")) {
            ZeusAnalytics.getInstance().onLevelGiveUp(levelIndex);
        } else if (eventType.equals("onLevelFailed")) {
            ZeusAnalytics.getInstance().onLevelFailed(levelIndex);
        } else if (eventType.equals("onLevelFinish")) {
            ZeusAnalytics.getInstance().onLevelFinish(levelIndex);
        }
    }


    /**
     * Builds one PropsInfo per array entry, in array order, and an empty array yields an empty
     * list. getInt also accepts numeric strings such as "5", matching the sample layouts above,
     * but "abc" or a missing key throws JSONException to the caller.
     */
    private static List<PropsInfo> parsePropsList(JSONArray propsInfoArr) throws JSONException {
        List<PropsInfo> propsInfoList = new ArrayList<>();
        for (int i = 0; i < propsInfoArr.length(); i++) {
            JSONObject propsInfoJsonObj = propsInfoArr.getJSONObject(i);
            PropsInfo info = new PropsInfo();
            info.setPropsId(propsInfoJsonObj.getString("propsId"));
            info.setPropsNum(propsInfoJsonObj.getInt("propsNum"));
            info.setBeforeNum(propsInfoJsonObj.getInt("beforeNum"));
            info.setAfterNum(propsInfoJsonObj.getInt("afterNum"));
            propsInfoList.add(info);
        }
        return propsInfoList;
    }

}
