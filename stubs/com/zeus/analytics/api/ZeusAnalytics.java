package com.zeus.analytics.api;

import android.util.Log;

import com.zeus.analytics.api.entity.PropsInfo;

import java.util.List;

/** Stand-in for the publisher SDK's analytics: each call logs what it gets under TAG. */
public class ZeusAnalytics {
    public static final String TAG = "ZeusAnalytics";
    private static final ZeusAnalytics instance = new ZeusAnalytics();

    public static ZeusAnalytics getInstance() {
        return instance;
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    public void propsConsume(String scene, String reason, List<PropsInfo> props) {
        log("propsConsume " + scene + " " + reason + " " + props);
    }

    public void propsGet(String scene, String reason, List<PropsInfo> props) {
        log("propsGet " + scene + " " + reason + " " + props);
    }

    public void startPlayingGame() {
        log("startPlayingGame");
    }

    public void startNewUserGuide(int type) {
        log("startNewUserGuide " + type);
    }

    public void endNewUserGuide(int type) {
        log("endNewUserGuide " + type);
    }

    public void onUnlockLevel(String level) {
        log("onUnlockLevel " + level);
    }

    public void onLevelStart(String level, String extra) {
        log("onLevelStart " + level + " " + extra);
    }

    public void onLevelGiveUp(String level) {
        log("onLevelGiveUp " + level);
    }

    public void onLevelFailed(String level) {
        log("onLevelFailed " + level);
    }

    public void onLevelFinish(String level) {
        log("onLevelFinish " + level);
    }
}
