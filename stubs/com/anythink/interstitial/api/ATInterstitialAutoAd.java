package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the TopOn SDK's auto-loading interstitial. A registered placement is loaded on the
 * main looper and then ready (an empty placement id gets no ad); a show plays the ad through its
 * callbacks (show, video start, video end, close) and the placement is loaded again.
 */
public class ATInterstitialAutoAd {
    private static final Map<String, ATInterstitialAutoLoadListener> sPlacements = new HashMap<>();
    private static final Set<String> sReady = new HashSet<>();

    public static void init(Context context, String[] placementIds, ATInterstitialAutoLoadListener listener) {
        for (String placementId : placementIds) {
            sPlacements.put(placementId, listener);
            load(placementId);
        }
    }

    /**
     * Nothing is fetched here: a non-empty placement id is marked ready on the next main-looper
     * turn and only an empty one fails, unlike TopOn, which requests the ad from its ad networks
     * and can fail for other reasons.
     */
    private static void load(String placementId) {
        post(() -> {
            ATInterstitialAutoLoadListener listener = sPlacements.get(placementId);
            if (TextUtils.isEmpty(placementId)) {
                listener.onInterstitialAutoLoadFail(placementId, new AdError("1", "no ad for an empty placement id"));
            } else {
                sReady.add(placementId);
                listener.onInterstitialAutoLoaded(placementId);
            }
        });
    }

    public static boolean isAdReady(String placementId) {
        return sReady.contains(placementId);
    }

    public static void show(Activity activity, String placementId, ATInterstitialAutoEventListener listener) {
        show(activity, placementId, null, listener);
    }

    public static void show(Activity activity, String placementId, String scenarioId,
                            ATInterstitialAutoEventListener listener) {
        if (!sReady.remove(placementId)) {
            post(() -> listener.onInterstitialAdVideoError(new AdError("2", "no ad ready for " + placementId)));
            return;
        }
        ATAdInfo info = new ATAdInfo(placementId, scenarioId);
        post(() -> {
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdVideoStart(info);
        });
        post(() -> {
            listener.onInterstitialAdVideoEnd(info);
            listener.onInterstitialAdClose(info);
            load(placementId);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
