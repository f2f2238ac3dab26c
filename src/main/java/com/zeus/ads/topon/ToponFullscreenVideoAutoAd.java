/*
 * Wraps TopOn's automatically refreshing interstitial placement as a full-screen video ad behind
 * IFullScreenVideoAd. The constructor registers the single placement id with ATInterstitialAutoAd.
 * Load makes no request of its own and only reports whether an ad is cached; show enters the
 * scene, logs a call_show_ad event and plays the ad. SDK callbacks in the two listener fields
 * forward to the caller's IFullScreenVideoAdListener and send analytics events tagged with the
 * current scene and placement id. Closing an ad calls load(null), which clears any stored load
 * listener.
 */
package com.zeus.ads.topon;

import android.app.Activity;
import android.text.TextUtils;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialAutoAd;
import com.anythink.interstitial.api.ATInterstitialAutoEventListener;
import com.anythink.interstitial.api.ATInterstitialAutoLoadListener;
import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAd;
import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAdListener;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.AdType;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;
import com.zeus.ads.topon.utils.TopOnAdUtils;
import com.zeus.log.api.LogUtils;

/**
 * topon全屏自动刷新广告
 */
public class ToponFullscreenVideoAutoAd implements IFullScreenVideoAd {

    private static final String TAG = ToponFullscreenVideoAutoAd.class.getName();

    /**
     * TopOn placement id, fixed at construction; used for readiness checks, scenario entry, show
     * and every analytics event.
     */
    private String mPosId;
    /**
     * Scene name set by setAdScene or show; copied into every analytics event and listener
     * callback, and null until one of them is called.
     */
    private String mScene;
    /**
     * Replaced on every load call, including the load(null) made after a close; show reports a
     * not-ready ad to it with code -2.
     */
    private OnAdLoadListener mLoadListener;
    /**
     * Caller listener; every callback checks it for null because it may never be set or may be
     * cleared by destroy.
     */
    private IFullScreenVideoAdListener mListener;

    /**
     * Registers the placement with the SDK right away, so no separate init call is needed before
     * isReady or show.
     */
    public ToponFullscreenVideoAutoAd(Activity activity, String posId) {
        mPosId = posId;
        init(activity);
    }

    private void init(Activity activity) {
        // The array holds only mPosId, and the load listener below receives the SDK's load results
        // for it.
        ATInterstitialAutoAd.init(activity, new String[]{mPosId}, mATInterstitialAutoLoadListener);

    }

    /**
     * A successful load only logs and notifies no one, so callers learn of readiness through
     * isReady or load.
     */
    private ATInterstitialAutoLoadListener mATInterstitialAutoLoadListener = new ATInterstitialAutoLoadListener() {
        @Override
        public void onInterstitialAutoLoaded(String placementId) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAutoLoaded] " + placementId);
        }

        @Override
        public void onInterstitialAutoLoadFail(String placementId, AdError adError) {
            LogUtils.e(TAG, "[topon fullscreen video ad onInterstitialAutoLoadFail] " + adError.printStackTrace());

            // A failed automatic request is recorded as sdk_request_ad_failed with the SDK's full
            // error text; no listener is told.
            AdsEventInfo eventAdInfo = new AdsEventInfo();
            eventAdInfo.eventName = "sdk_request_ad_failed";
            eventAdInfo.scene = mScene;
            eventAdInfo.adType = AdType.FULLSCREEN_VIDEO;
            eventAdInfo.adPlat = AdPlatform.TOPON_AD;
            eventAdInfo.adPosId = mPosId;
            eventAdInfo.msg = adError.getFullErrorInfo();
            ZeusAdsAnalytics.adEvent(eventAdInfo);
        }
    };

    /**
     * Passed to both show overloads, so these callbacks fire for the ad being displayed.
     */
    private ATInterstitialAutoEventListener mATInterstitialAutoEventListener = new ATInterstitialAutoEventListener() {
        @Override
        public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAdClicked] " + atAdInfo);
            if (mListener != null) {
                mListener.onAdClick(AdPlatform.TOPON_AD, mScene);
            }

            // The click, show and play-finish events share one field set taken from ATAdInfo:
            // network name from the firm id, source placement, ad source id, show id, bidding
            // flag, eCPM, publisher revenue as a float, and currency.
            AdsEventInfo eventAdInfo = new AdsEventInfo();
            eventAdInfo.eventName = "click_ad";
            eventAdInfo.scene = mScene;
            eventAdInfo.adType = AdType.FULLSCREEN_VIDEO;
            eventAdInfo.adPlat = AdPlatform.TOPON_AD;
            eventAdInfo.adSourcePlat = TopOnAdUtils.getNetWorkName(atAdInfo.getNetworkFirmId());
            eventAdInfo.adSourcePosId = atAdInfo.getNetworkPlacementId();
            eventAdInfo.adExtraPosId = atAdInfo.getAdsourceId();
            eventAdInfo.adShowId = atAdInfo.getShowId();
            eventAdInfo.isBiddingAd = atAdInfo.isHeaderBiddingAdsource();
            eventAdInfo.ecpm = (float) atAdInfo.getEcpm();
            eventAdInfo.revenue = atAdInfo.getPublisherRevenue().floatValue();
            eventAdInfo.currency = atAdInfo.getCurrency();
            eventAdInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(eventAdInfo);
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo atAdInfo) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAdShow] " + atAdInfo);
            if (mListener != null) {
                mListener.onAdShow(AdPlatform.TOPON_AD, mScene);
            }

            // Same fields as the click event, recorded as show_ad.
            AdsEventInfo eventAdInfo = new AdsEventInfo();
            eventAdInfo.eventName = "show_ad";
            eventAdInfo.scene = mScene;
            eventAdInfo.adType = AdType.FULLSCREEN_VIDEO;
            eventAdInfo.adPlat = AdPlatform.TOPON_AD;
            eventAdInfo.adSourcePlat = TopOnAdUtils.getNetWorkName(atAdInfo.getNetworkFirmId());
            eventAdInfo.adSourcePosId = atAdInfo.getNetworkPlacementId();
            eventAdInfo.adExtraPosId = atAdInfo.getAdsourceId();
            eventAdInfo.adShowId = atAdInfo.getShowId();
            eventAdInfo.isBiddingAd = atAdInfo.isHeaderBiddingAdsource();
            eventAdInfo.ecpm = (float) atAdInfo.getEcpm();
            eventAdInfo.revenue = atAdInfo.getPublisherRevenue().floatValue();
            eventAdInfo.currency = atAdInfo.getCurrency();
            eventAdInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(eventAdInfo);
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo atAdInfo) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAdClose] " + atAdInfo);
            if (mListener != null) {
                mListener.onAdClose(AdPlatform.TOPON_AD, mScene);
            }
            // After a close, load(null) drops any stored load listener, so a later show that finds
            // no ad reports to no one until load is called again with a listener.
            load(null);
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAdVideoStart] " + atAdInfo);
            if (mListener != null) {
                mListener.onVideoPlayStart();
            }
        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
            LogUtils.d(TAG, "[topon fullscreen video ad onInterstitialAdVideoEnd] " + atAdInfo);
            if (mListener != null) {
                mListener.onVideoPlayFinish();
            }

            // Same fields as the click event, recorded as play_finish once the video ends.
            AdsEventInfo eventAdInfo = new AdsEventInfo();
            eventAdInfo.eventName = "play_finish";
            eventAdInfo.scene = mScene;
            eventAdInfo.adType = AdType.FULLSCREEN_VIDEO;
            eventAdInfo.adPlat = AdPlatform.TOPON_AD;
            eventAdInfo.adSourcePlat = TopOnAdUtils.getNetWorkName(atAdInfo.getNetworkFirmId());
            eventAdInfo.adSourcePosId = atAdInfo.getNetworkPlacementId();
            eventAdInfo.adExtraPosId = atAdInfo.getAdsourceId();
            eventAdInfo.adShowId = atAdInfo.getShowId();
            eventAdInfo.isBiddingAd = atAdInfo.isHeaderBiddingAdsource();
            eventAdInfo.ecpm = (float) atAdInfo.getEcpm();
            eventAdInfo.revenue = atAdInfo.getPublisherRevenue().floatValue();
            eventAdInfo.currency = atAdInfo.getCurrency();
            eventAdInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(eventAdInfo);
        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {
            LogUtils.e(TAG, "[topon fullscreen video ad onInterstitialAdVideoError] " + adError.printStackTrace());
            if (mListener != null) {
                // The SDK's string error code is passed on as an int; this error is not sent to
                // analytics.
                mListener.onAdError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
            }
        }
    };

    @Override
    public void setAdListener(IFullScreenVideoAdListener listener) {
        mListener = listener;
    }

    @Override
    public void setAdScene(String scene) {
        mScene = scene;
    }

    @Override
    public boolean isReady() {
        // Queries the SDK cache on each call; no readiness flag is kept in this class.
        if (ATInterstitialAutoAd.isAdReady(mPosId)) {
            LogUtils.d(TAG, "[topon fullscreen video ad is ready] true");
            return true;
        }
        return false;
    }

    @Override
    public void load(OnAdLoadListener loadListener) {
        // Because the SDK loads by itself, this answers at once from isReady: onAdLoaded if an ad
        // is cached, otherwise onAdError with -1.
        mLoadListener = loadListener;
        LogUtils.d(TAG, "[topon interstitial video ad posId] " + mPosId);
        if (isReady()) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdError(-1, "topon fullscreen video ad no ready");
            }
        }

    }

    @Override
    public void show(Activity activity, String scene) {
        mScene = scene;
        // Maps ad type, placement and scene to a TopOn scenario id; an empty result means the
        // scene has no mapping.
        String posScene = TopOnAdUtils.getSceneId(AdType.FULLSCREEN_VIDEO, mPosId, mScene);
        if (!TextUtils.isEmpty(mPosId) && !TextUtils.isEmpty(posScene)) {
            // Scenario entry happens before the readiness check, so it is recorded even when no ad
            // can be shown.
            ATInterstitial.entryAdScenario(mPosId, posScene);
        }

        if (isReady()) {
            LogUtils.d(TAG, "[to show topon fullscreen video ad] ");
            AdsEventInfo eventAdInfo = new AdsEventInfo();
            // Logged before the SDK show call and without ad-source fields, since no ATAdInfo is
            // available here.
            eventAdInfo.eventName = "call_show_ad";
            eventAdInfo.scene = mScene;
            eventAdInfo.adType = AdType.FULLSCREEN_VIDEO;
            eventAdInfo.adPlat = AdPlatform.TOPON_AD;
            eventAdInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(eventAdInfo);

            // With no scenario id, the overload without a scenario is used.
            if (TextUtils.isEmpty(posScene)) {
                ATInterstitialAutoAd.show(activity, mPosId, mATInterstitialAutoEventListener);
            } else {
                ATInterstitialAutoAd.show(activity, mPosId, posScene, mATInterstitialAutoEventListener);
            }

        } else {
            // A missing ad reports -2 to the load listener, which tells it apart from load's -1;
            // mListener is not told.
            if (mLoadListener != null) {
                mLoadListener.onAdError(-2, "topon fullscreen video ad no ready");
            }
        }
    }

    @Override
    public void destroy() {
        // Only the two listeners are dropped; SDK callbacks that arrive later still log and send
        // analytics but reach no listener.
        mListener = null;
        mLoadListener = null;
    }

}
