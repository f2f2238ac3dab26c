package com.anythink.interstitial.api;

import android.util.Log;

/**
 * Stand-in for the TopOn SDK's interstitial, as far as the plug-ins call it: entering an ad
 * scenario is logged under the tag "ATSDK".
 */
public class ATInterstitial {
    public static void entryAdScenario(String placementId, String scenarioId) {
        Log.i("ATSDK", "entryAdScenario " + placementId + " " + scenarioId);
    }
}
