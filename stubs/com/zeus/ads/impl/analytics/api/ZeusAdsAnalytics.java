package com.zeus.ads.impl.analytics.api;

import android.util.Log;

import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;

/**
 * Stand-in for the publisher SDK's ad analytics. In a real build each event is reported to the
 * publisher's analytics service; here each one is logged under TAG as
 * "eventName key=value ...".
 */
public class ZeusAdsAnalytics {
    public static final String TAG = "ZeusAdsAnalytics";

    public static void adEvent(AdsEventInfo info) {
        Log.i(TAG, info.eventName + " scene=" + info.scene + " adType=" + info.adType
                + " adPlat=" + info.adPlat + " adPosId=" + info.adPosId + " msg=" + info.msg
                + " adSourcePlat=" + info.adSourcePlat + " adSourcePosId=" + info.adSourcePosId
                + " adExtraPosId=" + info.adExtraPosId + " adShowId=" + info.adShowId
                + " isBiddingAd=" + info.isBiddingAd + " ecpm=" + info.ecpm
                + " revenue=" + info.revenue + " currency=" + info.currency);
    }
}
