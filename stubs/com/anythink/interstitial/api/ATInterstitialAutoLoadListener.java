package com.anythink.interstitial.api;

import com.anythink.core.api.AdError;

/**
 * Stand-in for the TopOn SDK's auto-load callbacks of an interstitial placement.
 */
public interface ATInterstitialAutoLoadListener {
    void onInterstitialAutoLoaded(String placementId);

    void onInterstitialAutoLoadFail(String placementId, AdError adError);
}
