package com.anythink.rewardvideo.api;

import android.util.Log;

/**
 * Stand-in for the TopOn SDK's reward video, as far as the plug-ins call it: entering an ad
 * scenario is logged under the tag "ATSDK".
 */
public class ATRewardVideoAd {
    public static void entryAdScenario(String placementId, String scenarioId) {
        Log.i("ATSDK", "entryAdScenario " + placementId + " " + scenarioId);
    }
}
