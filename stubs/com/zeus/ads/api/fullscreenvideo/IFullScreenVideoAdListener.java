package com.zeus.ads.api.fullscreenvideo;

import com.zeus.ads.api.plugin.AdPlatform;

/**
 * Stand-in for the publisher SDK's full-screen video ad callbacks.
 */
public interface IFullScreenVideoAdListener {
    void onAdShow(AdPlatform adPlatform, String scene);

    void onAdClick(AdPlatform adPlatform, String scene);

    void onAdClose(AdPlatform adPlatform, String scene);

    void onVideoPlayStart();

    void onVideoPlayFinish();

    void onAdError(int code, String msg);
}
