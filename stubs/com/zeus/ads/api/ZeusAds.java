package com.zeus.ads.api;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the publisher SDK's ad module (an ad service): init only logs. */
public class ZeusAds {
    private static final ZeusAds instance = new ZeusAds();

    public static ZeusAds getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        Log.i("ZeusAds", "init " + activity.getLocalClassName());
    }
}
