/*
 * Static bridge that the game script calls to reach the native SDK helpers. Each public method
 * forwards to one of four helper objects, for ads, remote config, event tracking and ranked
 * activities, which init creates and stores in shared static fields. init must therefore run
 * before any other method, or the forwarding calls dereference null. Each method's effect is the
 * helper call it makes, whatever its own name says. Results reach the game asynchronously through
 * CocosJsbBridge.backFunc, not through return values.
 */
package jsbridge;

import android.app.Activity;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;

import sdk.ActTool;
import sdk.AdState;
import sdk.ConfigTool;
import sdk.PointTool;
import sdk.ZeusController;

public abstract class SdkBridge {

    /**
     * Set by init; the same activity is passed to every helper.
     */
    public static AppActivity activity;
    /**
     * Filled in by PointTool once tracking has initialized; it stays null until then.
     */
    public static String fid;
    /**
     * PointTool.trackEvent reads this and adds it to "eas_iap" events as eas_orderid.
     */
    public static String orderId;//订单号
    /**
     * When true, initConfig and trackPoint return without doing anything.
     */
    private static boolean disabled = false;
    private static PointTool pointTool;//埋点
    private static ConfigTool configTool;/**云控**/
    private static ActTool actTool;
    private static ZeusController adTool;

    public static void showInterstitial(String adId) {
        // Ignores adId and makes no SDK call; it only reports the LOAD state value to the game on
        // the "showInters" channel.
        CocosJsbBridge.backFunc("showInters", AdState.LOAD.getValue());
    }

    public static void loadAndShowRewardVideo(String adId) {
        adTool.loadAndShowRewardVideo(adId);
    }

    public static void showBanner(String adId) {
        adTool.reportSwitchState(adId);
    }

    public static void hideBanner() {
        adTool.startPlayingGame();
    }

    public static void setBannerPosition(int pos) {
        adTool.startGuide(pos);
    }

    public static void sendAdEvent(String eventName, String params) {
        adTool.reportLevelEvent(eventName,params);
    }

    public static void onResume() {
    }

    public static void onDestroy() {
    }

    public static void onActivityStart(Activity activity) {

    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onAdClosed(String adId) {
    }

    public static void showFullscreenAd() {

        adTool.showUserCenter();
    }

    public static void showRewardAd(String adId) {

        adTool.reportPropsConsume(adId);
    }

    public static void loadRewardAd() {
        adTool.rateGame();
    }

    public static void dismissAd(String adId) {
        adTool.reportPropsGet(adId);
    }

    public static void commitEpActivity(String data) {
        actTool.commitActivity(data);
    }

    public static void joinEpActivity(String data) {
        actTool.joinActivity(data);
    }

    public static void queryEpActivity(String data) {
        actTool.queryActivity(data);
    }

    public static void setAdStrategy(int strategy) {
        adTool.endNewUserGuide(strategy);
    }

    public static void closeAd() {
        adTool.reportStandardTime();
    }

    public static void preloadAd() {
        adTool.exitApp();
    }

    public static void requestAd(String config) {
        adTool.checkSensitiveWords(config);
    }

    public static void showSplash() {
        adTool.reportChannelName();
    }

    public static void pauseAd() {
        adTool.reportVideoReady();
    }

    public static void playAd(String id) {
        adTool.setPlayingGame(id);
    }

    public static void closeAllAds(){
        adTool.showCdKeyCenter();
    }

    public static void showPopup(){
        adTool.openLeisureGameSubject();
    }

    /**
     * 设置云控参数名称列表
     * {
     * base:[...]
     * ,map:[...]
     * ,mapCnf:[...]
     * }
     */
    public static void setConfigNames(String data) {
        configTool.setConfigNames( data);
    }

    /**
     * 初始化云控,必须调用
     */
    public static void initConfig() {
        if (disabled)
            return;
        configTool.init();
    }

    /**
     * 上报埋点
     */
    public static void trackPoint(String eventId, String params) {
        if (disabled)
            return;
        pointTool.trackEvent(eventId, params);
    }

    public static void init(AppActivity app) {
        Log.e("let-", "initSDKTool 初始化");
        // The helpers are built in this order. configTool must exist before pointTool, because
        // PointTool's init callback calls initConfig, which uses configTool.
        activity = app;
        //广告
        adTool = new ZeusController(app);
        //云控
        configTool = new ConfigTool(app);
        //埋点
        pointTool = new PointTool(app);
        //活动
        actTool = new ActTool(app);
    }

}
