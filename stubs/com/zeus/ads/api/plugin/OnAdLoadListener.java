package com.zeus.ads.api.plugin;

/**
 * Stand-in for the publisher SDK's load callback of an ad plug-in.
 */
public interface OnAdLoadListener {
    void onAdLoaded();

    void onAdError(int code, String msg);
}
