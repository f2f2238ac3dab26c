package com.zeus.core.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.api.base.OnZeusInitListener;

/**
 * Stand-in for the publisher SDK's platform module, with the members the game calls: the channel
 * is the app's APP_STORE meta-data, a switch is off unless the app's meta-data of that name turns it
 * on, the standard time is this machine's clock, the sensitive-word check refuses an empty text or
 * one holding a word of SENSITIVE_WORDS, exit finishes the activity and rate opens the store page.
 * The privacy policy counts as accepted once init has returned; the user center (a sign-in
 * service) only logs.
 */
public class ZeusPlatform {
    static final String TAG = "ZeusPlatform";
    static final String[] SENSITIVE_WORDS = {"admin", "official", "gm"};
    private static final ZeusPlatform instance = new ZeusPlatform();
    private Activity activity;

    public static ZeusPlatform getInstance() {
        return instance;
    }

    public void init(Activity activity, final OnZeusInitListener listener) {
        this.activity = activity;
        new Handler(Looper.getMainLooper()).post(listener::onPrivacyPolicyAccept);
    }

    private Bundle metaData() {
        try {
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public String getChannelName() {
        return metaData().getString("APP_STORE");
    }

    public boolean getSwitchState(String name) {
        return metaData().getBoolean(name, false);
    }

    public long getStandardTime() {
        return System.currentTimeMillis();
    }

    public void sensitiveWordsCheck(String text, ContentType type, OnSensitiveWordsCheckListener listener) {
        if (TextUtils.isEmpty(text)) {
            listener.onFailed(1, "empty " + type);
            return;
        }
        for (String word : SENSITIVE_WORDS) {
            if (text.toLowerCase().contains(word)) {
                listener.onFailed(2, "sensitive word: " + word);
                return;
            }
        }
        listener.onSuccess(text);
    }

    public void gotoMarket(OnRewardCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "no store app: " + e.getMessage());
        }
    }

    public void showUserCenter(Activity activity) {
        Log.i(TAG, "showUserCenter");
    }

    public void exitGame() {
        activity.finish();
    }
}
