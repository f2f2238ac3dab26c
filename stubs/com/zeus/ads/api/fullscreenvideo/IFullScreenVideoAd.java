package com.zeus.ads.api.fullscreenvideo;

import android.app.Activity;

import com.zeus.ads.api.plugin.OnAdLoadListener;

/**
 * Stand-in for the publisher SDK's full-screen video ad type, which a plug-in implements.
 */
public interface IFullScreenVideoAd {
    void setAdListener(IFullScreenVideoAdListener listener);

    void setAdScene(String scene);

    boolean isReady();

    void load(OnAdLoadListener loadListener);

    void show(Activity activity, String scene);

    void destroy();
}
