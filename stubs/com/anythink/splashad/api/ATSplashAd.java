package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

/**
 * Stand-in for the TopOn SDK's splash ad. loadAd() loads on the main looper (an empty placement
 * id gets no ad); show() puts a plain grey placeholder view into the container, and a tap on it
 * clicks the ad, removes the view and dismisses the splash. The fetch timeout and default ad
 * source config are taken and not used: the stand-in loads at once.
 */
public class ATSplashAd {
    private final String mPlacementId;
    private final ATSplashAdListener mListener;
    private boolean mLoaded;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int fetchAdTimeout) {
        mPlacementId = placementId;
        mListener = listener;
    }

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int fetchAdTimeout,
                      String defaultAdSourceConfig) {
        this(context, placementId, listener, fetchAdTimeout);
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(mPlacementId)) {
                mListener.onNoAdError(new AdError("1", "no ad for an empty placement id"));
            } else {
                mLoaded = true;
                mListener.onAdLoaded(false);
            }
        });
    }

    public void show(Activity activity, ViewGroup container) {
        show(activity, container, null);
    }

    public void show(Activity activity, ViewGroup container, String scenarioId) {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        ATAdInfo info = new ATAdInfo(mPlacementId, scenarioId);
        View adView = new View(activity);
        adView.setBackgroundColor(Color.GRAY);
        adView.setOnClickListener(v -> {
            mListener.onAdClick(info);
            container.removeView(v);
            mListener.onAdDismiss(info, null);
        });
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mListener.onAdShow(info);
    }
}
