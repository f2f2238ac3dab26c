package com.zeus.ads.api.splash;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the publisher SDK's splash ad type, which a splash plug-in implements.
 */
public interface ISplashAd {
    void setAdListener(ISplashAdListener adListener);

    void show(Activity activity, ViewGroup container, int orientation, String scene);

    void destroy();
}
