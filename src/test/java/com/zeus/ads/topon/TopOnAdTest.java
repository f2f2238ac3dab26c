/*
 * Drives the TopOn splash and fullscreen video classes on a Robolectric activity and checks three
 * outputs. The first is the listener calls, which dynamic proxies record in calls as "name[args]".
 * The second is the analytics events logged under ZeusAdsAnalytics.TAG. The third is the splash
 * layout's views, looked up by resource name. setUp gives the package a green ColorDrawable icon
 * that the splash logo is expected to show. idle() runs the main-looper work that the ads post
 * before the asserts read their results.
 */
package com.zeus.ads.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAdListener;
import com.zeus.ads.api.plugin.AdType;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.ads.api.splash.ISplashAdListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.topon.utils.TopOnAdUtils;
import com.zeus.core.impl.ZeusSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TopOnAdTest {
    /**
     * Shared by every proxy in one test. JUnit makes a fresh instance for each test, so the list
     * starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;
    /**
     * The logo's drawable is compared by identity, so this same instance must be registered as the
     * application icon.
     */
    private final ColorDrawable icon = new ColorDrawable(0xFF00FF00);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        ZeusSDK.getInstance().init(activity);
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), icon);
    }

    /** A listener of the given type that records each call as "name[args]". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Arguments go through Arrays.toString, so onAdShow with TOPON_AD and "launch" becomes
            // "onAdShow[TOPON_AD, launch]". A call without arguments has a null array and records
            // the bare name.
            calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            // Every method answers null, so the proxy fits interfaces whose methods return void or
            // an object.
            return null;
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events() {
        return ShadowLog.getLogsForTag(ZeusAdsAnalytics.TAG).stream()
                .map(l -> l.msg.split(" ")[0]).collect(Collectors.toList());
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ZeusAdsAnalytics.TAG);
        // Throws IndexOutOfBoundsException if nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    private View view(String name) {
        // View ids are resolved by name at run time through the app's resources.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void splashIsShownAndDismissedWithItsEvents() {
        ToponSplashAd ad = new ToponSplashAd("splash_1", "Title", "Desc");
        ad.setAdListener(recorder(ISplashAdListener.class));
        ad.show(activity, container, 1, "launch");
        idle();
        ViewGroup adContainer = (ViewGroup) view("zeus_ads_topon_splash_container");
        // A click on the container's first child is expected to raise both onAdClick and onAdClose
        // and to empty the container.
        adContainer.getChildAt(0).performClick();

        assertEquals(0, adContainer.getChildCount());
        assertEquals(icon, ((ImageView) view("zeus_ads_topon_splash_logo")).getDrawable());
        assertEquals(List.of("onAdLoaded", "onAdShow[TOPON_AD, launch]", "onAdClick[TOPON_AD, launch]",
                "onAdClose[TOPON_AD, launch]"), calls);
        assertEquals(List.of("sdk_request_ad", "sdk_request_ad_success", "show_ad", "click_ad"), events());
        // ATAdInfo reports network firm id 0, which gives the platform "unknown-NetworkFirmId-0",
        // and its ad source is the placement itself.
        assertTrue(lastEvent().contains("adSourcePlat=unknown-NetworkFirmId-0 adSourcePosId=splash_1"));
    }

    @Test
    public void splashUsesThePlacementOfAJsonConfig() {
        // The placement can come as JSON, where topon_splashId gives the id.
        new ToponSplashAd("{\"topon_splashId\":\"splash_2\",\"defaultConfig\":\"{}\"}", "", "")
                .show(activity, container, 1, "launch");
        idle();

        // This configuration is expected to leave the logo view GONE.
        assertEquals(View.GONE, view("zeus_ads_topon_splash_logo_view").getVisibility());
        // Both the ad position and the source position come out as splash_2, read from the JSON.
        assertTrue(lastEvent(), lastEvent().matches("show_ad .*adPosId=splash_2 .*adSourcePosId=splash_2 .*"));
    }

    @Test
    public void splashCutsTitleAndDescription() {
        new ToponSplashAd("splash_1", "ABCDEFGHIJK", "0123456789ABCDEF").show(activity, container, 1, "launch");

        // The title is cut to 8 characters (ABCDEFGHIJK becomes ABCDEFGH) and the description to
        // 13; no idle() is needed because the text is already set when show returns.
        assertEquals("ABCDEFGH", ((TextView) view("zeus_ads_topon_splash_title")).getText().toString());
        assertEquals("0123456789ABC", ((TextView) view("zeus_ads_topon_splash_desc")).getText().toString());
    }

    @Test
    public void splashWithoutAdReportsTheError() {
        ToponSplashAd ad = new ToponSplashAd("", "Title", "Desc");
        ad.setAdListener(recorder(ISplashAdListener.class));
        ad.show(activity, container, 1, "launch");
        idle();

        // An empty placement fails with code 1, and the recorded args are the int code and the
        // AdError's full info text.
        assertEquals(List.of("onAdError[1, code:[1] desc:[no ad for an empty placement id]]"), calls);
        assertEquals(List.of("sdk_request_ad", "sdk_request_ad_failed"), events());
    }

    @Test
    public void fullscreenVideoIsLoadedAndShownInTheMappedScenario() {
        ToponFullscreenVideoAutoAd ad = new ToponFullscreenVideoAutoAd(activity, "fullscreen_1");
        ad.setAdListener(recorder(IFullScreenVideoAdListener.class));
        idle();
        ad.load(recorder(OnAdLoadListener.class));
        ad.show(activity, "level_end");
        // The scene level_end shows up in the ATAdInfo as scenario f_level_end, as the log check
        // below expects.
        idle();

        assertEquals(List.of("onAdLoaded", "onAdShow[TOPON_AD, level_end]", "onVideoPlayStart",
                "onVideoPlayFinish", "onAdClose[TOPON_AD, level_end]"), calls);
        // For the fullscreen ad only call_show_ad, show_ad and play_finish are logged, with no
        // request events.
        assertEquals(List.of("call_show_ad", "show_ad", "play_finish"), events());
        assertTrue(ShadowLog.getLogsForTag(ToponFullscreenVideoAutoAd.class.getName()).stream()
                .anyMatch(l -> l.msg.contains("onInterstitialAdShow] ATAdInfo{placement=fullscreen_1, scenario=f_level_end")));
    }

    @Test
    public void notReadyFullscreenVideoReportsToTheLoadListener() {
        ToponFullscreenVideoAutoAd ad = new ToponFullscreenVideoAutoAd(activity, "");
        idle();
        ad.load(recorder(OnAdLoadListener.class));
        ad.show(activity, "level_end");

        // Both errors land in the only recorder here, the load listener: -1 from load and -2 from
        // show.
        assertEquals(List.of("onAdError[-1, topon fullscreen video ad no ready]",
                "onAdError[-2, topon fullscreen video ad no ready]"), calls);
        // Only the failed load is logged as an event; the failed show adds none.
        assertEquals(List.of("sdk_request_ad_failed"), events());
    }

    @Test
    public void unmappedNetworkAndUnknownPlacementGetFallbacks() {
        // An unmapped firm id falls back to "unknown-NetworkFirmId-" plus the id, and a placement
        // with no scene mapping gives an empty scene id.
        assertEquals("unknown-NetworkFirmId-99", TopOnAdUtils.getNetWorkName(99));
        assertEquals("", TopOnAdUtils.getSceneId(AdType.FULLSCREEN_VIDEO, "fullscreen_2", "level_end"));
    }
}
