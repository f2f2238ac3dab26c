package topon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAdListener;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.ads.api.splash.ISplashAdListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.topon.ToponFullscreenVideoAutoAd;
import com.zeus.ads.topon.ToponSplashAd;
import com.zeus.core.impl.ZeusSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Hosts the TopOn ad plug-in under Robolectric as the publisher SDK's ad layer would: it gives
 * ZeusSDK the app, shows a splash in an activity's container and taps the ad, then loads and shows
 * the auto-loading full-screen video in the scene "level_end", which topon_scene.json maps to a
 * TopOn scenario. Each listener callback and analytics event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TopOnExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TopOnExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A listener of the given type that prints each call. */
    @SuppressWarnings("unchecked")
    private static <T> T printer(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // The analytics stand-in logs each event under its tag, and the TopOn stand-in each entered
        // scenario under "ATSDK": only those log lines are printed.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.contains("/" + ZeusAdsAnalytics.TAG + ":") || line.contains("/ATSDK:")) {
                    super.println(line);
                }
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ZeusSDK.getInstance().init(activity.getApplication());
        // Robolectric's package manager knows no app icon until it is given one.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), new ColorDrawable(Color.BLUE));

        System.out.println("-- splash");
        ToponSplashAd splash = new ToponSplashAd("splash_1", "Cocos Game", "Tap to start playing");
        splash.setAdListener(printer(ISplashAdListener.class));
        splash.show(activity, container, Configuration.ORIENTATION_PORTRAIT, "launch");
        idle();
        ViewGroup adContainer = activity.findViewById(activity.getResources()
                .getIdentifier("zeus_ads_topon_splash_container", "id", activity.getPackageName()));
        System.out.println("-- tap the splash ad");
        adContainer.getChildAt(0).performClick();

        System.out.println("-- full-screen video");
        ToponFullscreenVideoAutoAd video = new ToponFullscreenVideoAutoAd(activity, "fullscreen_1");
        video.setAdListener(printer(IFullScreenVideoAdListener.class));
        idle();
        video.load(printer(OnAdLoadListener.class));
        video.show(activity, "level_end");
        idle();
    }
}
