package com.zeus.ads.api.reward;

import com.zeus.ads.api.plugin.AdPlatform;

/** Stand-in for the publisher SDK's reward video callbacks. */
public interface IRewardVideoAdListener {
    void onAdLoaded();

    void onAdShow(AdPlatform adPlatform, String placeId);

    void onAdReward();

    void onAdRewardFailed();

    void onAdClose(AdPlatform adPlatform, String placeId);

    void onAdClick(AdPlatform adPlatform, String placeId);

    void onAdError(int code, String msg);

    void onVideoPlayFinish();

    void onVideoPlayStart();
}
