package com.zeus.ads.api.reward;

import android.app.Activity;

import com.zeus.ads.api.plugin.AdPlatform;

/**
 * Stand-in for the publisher SDK's reward video (an ad service): a video is always ready, and
 * loadAndShow plays it through its callbacks to a reward; an empty place id gets no fill (an error).
 */
public class ZeusRewardVideoAd {
    private static final ZeusRewardVideoAd instance = new ZeusRewardVideoAd();
    private IRewardVideoAdListener listener;

    public static ZeusRewardVideoAd getInstance() {
        return instance;
    }

    public void setAdListener(IRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return true;
    }

    public void loadAndShow(Activity activity, String placeId) {
        if (placeId == null || placeId.isEmpty()) {
            listener.onAdError(-1, "no fill");
            return;
        }
        listener.onAdLoaded();
        listener.onAdShow(AdPlatform.TOPON_AD, placeId);
        listener.onVideoPlayStart();
        listener.onVideoPlayFinish();
        listener.onAdReward();
        listener.onAdClose(AdPlatform.TOPON_AD, placeId);
    }
}
