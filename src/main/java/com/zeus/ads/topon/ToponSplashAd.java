/*
 * Adapts a TopOn splash ad to the ISplashAd interface. show() inflates a splash layout into the
 * caller's container and fills an optional title, description and app-icon strip. It then builds
 * an ATSplashAd from the position id, which is either a plain id or a JSON object, logs a request
 * event and starts loading. The anonymous ATSplashAdListener drives the rest: on load it hides the
 * strip, looks up a scene id through TopOnAdUtils and shows the ad inside the inflated container.
 * The other callbacks forward to the ISplashAdListener and record analytics events. Callbacks read
 * mListener when they fire, so setAdListener must run before show to receive events, and destroy()
 * drops the references.
 */
package com.zeus.ads.topon;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.AdType;
import com.zeus.ads.api.splash.ISplashAd;
import com.zeus.ads.api.splash.ISplashAdListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;
import com.zeus.ads.topon.utils.TopOnAdUtils;
import com.zeus.log.api.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ToponSplashAd implements ISplashAd {

    private static final String TAG = ToponSplashAd.class.getName();

    private Activity mActivity;
    /**
     * Holds the constructor value until init parses it. When it is JSON such as
     * {"topon_splashId":"b1","defaultConfig":"c"}, it becomes "b1", so later events and the scene
     * lookup use the parsed id.
     */
    private String mPosId;
    private String mTitle;
    private String mDesc;
    /**
     * Set by show and copied into every analytics event and listener callback.
     */
    private String mScene;
    private ISplashAdListener mListener;
    /**
     * Created in init and nulled by destroy; onAdLoaded checks it so a load that lands after
     * destroy does not show.
     */
    private ATSplashAd mATSplashAd;

    /**
     * The view inside the inflated layout where the loaded ad is rendered; the strip sits beside
     * it in the same layout.
     */
    private FrameLayout mSplashContainer;
    private RelativeLayout mLogoView;
    private TextView mDesView;
    private TextView mTitleView;
    private ImageView mLogoIconView;

    /**
     * Only stores values; no view or SDK work happens until show.
     */
    public ToponSplashAd(String posId, String title, String desc) {
        this.mPosId = posId;
        this.mTitle = title;
        this.mDesc = desc;
    }

    @Override
    public void setAdListener(ISplashAdListener adListener) {
        this.mListener = adListener;
    }

    @Override
    public void show(Activity activity, ViewGroup container, int orientation, String scene) {
        this.mScene = scene;
        this.mActivity = activity;
        init(activity, container, mTitle, mDesc);
        if (mATSplashAd != null) {
            AdsEventInfo adsEventInfo = new AdsEventInfo();
            adsEventInfo.eventName = "sdk_request_ad";
            adsEventInfo.scene = mScene;
            adsEventInfo.adType = AdType.SPLASH;
            adsEventInfo.adPlat = AdPlatform.TOPON_AD;
            adsEventInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(adsEventInfo);
            mATSplashAd.loadAd();
        }
    }

    private void init(Activity activity, ViewGroup container, String title, String desc) {
        // Layout and view ids are resolved by name in the host app's package, so the host app must
        // ship resources with these names.
        View splashAdView = LayoutInflater.from(activity.getApplicationContext())
                .inflate(activity.getResources()
                        .getIdentifier("zeus_ads_topon_layout_splash_2",
                                "layout", activity
                                        .getPackageName()), null);
        mSplashContainer = splashAdView.findViewById(activity
                .getResources().getIdentifier("zeus_ads_topon_splash_container",
                        "id", activity.getPackageName()));
        mLogoView = splashAdView.findViewById(activity
                .getResources().getIdentifier("zeus_ads_topon_splash_logo_view", "id",
                        activity.getPackageName()));
        if (mLogoView != null) {
            mLogoView.setVisibility(View.VISIBLE);
        }

        mDesView = splashAdView.findViewById(activity
                .getResources().getIdentifier("zeus_ads_topon_splash_desc", "id",
                        activity.getPackageName()));
        mTitleView = splashAdView.findViewById(activity
                .getResources().getIdentifier("zeus_ads_topon_splash_title", "id",
                        activity.getPackageName()));
        mLogoIconView = splashAdView.findViewById(activity
                .getResources().getIdentifier("zeus_ads_topon_splash_logo", "id",
                        activity.getPackageName()));

        // The strip shows only when both texts are present. Texts are cut to 8 and 13 characters,
        // so a 16-character title like "Hello World Game" becomes "Hello Wo".
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc)) {
            mLogoView.setVisibility(View.GONE);
        } else {
            if (title.length() > 8) {
                title = title.substring(0, 8);
            }
            if (desc.length() > 13) {
                desc = desc.substring(0, 13);
            }
            mTitleView.setText(title);
            mDesView.setText(desc);
            // Uses the host app's own icon; any exception is printed and the strip just keeps its
            // default image.
            PackageManager pkm = activity.getPackageManager();
            try {
                Drawable drawable = pkm.getApplicationIcon(activity.getPackageName());
                if (drawable != null && mLogoIconView != null) {
                    mLogoIconView.setImageDrawable(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The splash view fills the container before loading starts, so the strip is visible while
        // the ad is fetched.
        container.addView(splashAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // the position id may be a JSON config holding the TopOn placement id and a default config
        if (!TextUtils.isEmpty(mPosId) && mPosId.startsWith("{") && mPosId.endsWith("}")) {
            try {
                LogUtils.d(TAG, "[topon splash ad posId config] " + mPosId);
                JSONObject jsonObject = new JSONObject(mPosId);
                // A missing key throws JSONException, which is caught below and falls through to
                // the plain constructor. mPosId is reassigned before defaultConfig is read, so a
                // missing or empty defaultConfig still uses the parsed id. A missing
                // topon_splashId leaves the whole JSON text as the id.
                String posId = jsonObject.getString("topon_splashId");
                mPosId = posId;
                LogUtils.d(TAG, "[topon_splashId] " + posId);
                if (!TextUtils.isEmpty(posId)) {
                    String defaultConfig = jsonObject.getString("defaultConfig");
                    LogUtils.d(TAG, "[defaultConfig] " + defaultConfig);
                    if (!TextUtils.isEmpty(defaultConfig)) {
                        // Both constructions pass the same listener and the same 6000 value; only
                        // this one adds the default config.
                        mATSplashAd = new ATSplashAd(activity, posId, mATSplashAdListener, 6000, defaultConfig);
                        // Returning here skips the plain construction below.
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG, "[topon splash ad posId] " + mPosId);
        mATSplashAd = new ATSplashAd(activity, mPosId, mATSplashAdListener, 6000);
    }

    @Override
    public void destroy() {
        // Only drops references; the inflated view stays in the container and the listener object
        // remains.
        mATSplashAd = null;
        mActivity = null;
        mListener = null;
    }

    /**
     * A field initializer, so it exists before init passes it to ATSplashAd. Each callback reads
     * mListener, mScene and mPosId as they are when it fires; after destroy forwarding stops but
     * events are still logged.
     */
    private ATSplashAdListener mATSplashAdListener = new ATSplashAdListener() {
        public void onAdLoaded(boolean isTimeout) {
            LogUtils.d(TAG, "[topon splash ad onAdLoaded] " + isTimeout);

            if (mListener != null) {
                mListener.onAdLoaded();
            }

            AdsEventInfo adsEventInfo = new AdsEventInfo();
            adsEventInfo.eventName = "sdk_request_ad_success";
            adsEventInfo.scene = mScene;
            adsEventInfo.adType = AdType.SPLASH;
            adsEventInfo.adPlat = AdPlatform.TOPON_AD;
            adsEventInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(adsEventInfo);

            // Hides the text strip once an ad is ready, before it is shown.
            if (mLogoView != null) {
                mLogoView.setVisibility(View.GONE);
            }
            // An empty result selects the show overload without a scene id.
            String sceneId = TopOnAdUtils.getSceneId(AdType.SPLASH, mPosId, mScene);
            if (!TextUtils.isEmpty(mPosId) && !TextUtils.isEmpty(sceneId)) {
                ATRewardVideoAd.entryAdScenario(mPosId, sceneId);
            }

            if (mATSplashAd != null) {
                if (!TextUtils.isEmpty(sceneId)) {
                    mATSplashAd.show(mActivity, mSplashContainer, sceneId);
                } else {
                    mATSplashAd.show(mActivity, mSplashContainer);
                }
            }
        }

        // Only logged; nothing is forwarded to mListener or analytics.
        public void onAdLoadTimeout() {
            LogUtils.e(TAG, "[topon splash ad onAdLoadTimeout] ");
        }

        public void onNoAdError(AdError adError) {

            LogUtils.e(TAG, "[topon splash ad onNoAdError] " + adError.printStackTrace());
            if (mListener != null) {
                // The SDK's error code string is converted to an int for the listener.
                mListener.onAdError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
            }

            AdsEventInfo adsEventInfo = new AdsEventInfo();
            adsEventInfo.eventName = "sdk_request_ad_failed";
            adsEventInfo.scene = mScene;
            adsEventInfo.adType = AdType.SPLASH;
            adsEventInfo.adPlat = AdPlatform.TOPON_AD;
            adsEventInfo.adPosId = mPosId;
            adsEventInfo.msg = adError.getFullErrorInfo();
            ZeusAdsAnalytics.adEvent(adsEventInfo);
        }

        public void onAdShow(ATAdInfo entity) {
            LogUtils.d(TAG, "[topon splash ad onAdShow] " + entity);

            if (mListener != null) {
                mListener.onAdShow(AdPlatform.TOPON_AD, mScene);
            }

            AdsEventInfo adsEventInfo = new AdsEventInfo();
            adsEventInfo.eventName = "show_ad";
            adsEventInfo.scene = mScene;
            adsEventInfo.adType = AdType.SPLASH;
            adsEventInfo.adPlat = AdPlatform.TOPON_AD;
            // Enriches the show event with the serving network's data; the firm id becomes a label
            // through getNetWorkName, and eCPM and revenue are narrowed to float.
            adsEventInfo.adSourcePlat = TopOnAdUtils.getNetWorkName(entity.getNetworkFirmId());
            adsEventInfo.adSourcePosId = entity.getNetworkPlacementId();
            adsEventInfo.adExtraPosId = entity.getAdsourceId();
            adsEventInfo.adShowId = entity.getShowId();
            adsEventInfo.isBiddingAd = entity.isHeaderBiddingAdsource();
            adsEventInfo.ecpm = (float) entity.getEcpm();
            adsEventInfo.revenue = entity.getPublisherRevenue().floatValue();
            adsEventInfo.currency = entity.getCurrency();
            adsEventInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(adsEventInfo);
        }

        // Mirrors onAdShow field for field, under the click event name.
        public void onAdClick(ATAdInfo entity) {
            LogUtils.d(TAG, "[topon splash ad onAdClick] " + entity);

            if (mListener != null) {
                mListener.onAdClick(AdPlatform.TOPON_AD, mScene);
            }

            AdsEventInfo adsEventInfo = new AdsEventInfo();
            adsEventInfo.eventName = "click_ad";
            adsEventInfo.scene = mScene;
            adsEventInfo.adType = AdType.SPLASH;
            adsEventInfo.adPlat = AdPlatform.TOPON_AD;
            adsEventInfo.adSourcePlat = TopOnAdUtils.getNetWorkName(entity.getNetworkFirmId());
            adsEventInfo.adSourcePosId = entity.getNetworkPlacementId();
            adsEventInfo.adExtraPosId = entity.getAdsourceId();
            adsEventInfo.adShowId = entity.getShowId();
            adsEventInfo.isBiddingAd = entity.isHeaderBiddingAdsource();
            adsEventInfo.ecpm = (float) entity.getEcpm();
            adsEventInfo.revenue = entity.getPublisherRevenue().floatValue();
            adsEventInfo.currency = entity.getCurrency();
            adsEventInfo.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(adsEventInfo);
        }

        public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo atSplashAdExtraInfo) {
            LogUtils.d(TAG, "[topon splash ad onAdDismissed] " + entity);

            // Destroys an attached eye ad if the SDK supplied one, then reports the close.
            if (atSplashAdExtraInfo != null) {
                IATSplashEyeAd splashEyeAd = atSplashAdExtraInfo.getAtSplashEyeAd();
                if (splashEyeAd != null) {
                    splashEyeAd.destroy();
                }
            }

            if (mListener != null) {
                mListener.onAdClose(AdPlatform.TOPON_AD, mScene);
            }
        }
    };
}
