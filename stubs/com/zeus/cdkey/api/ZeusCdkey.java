package com.zeus.cdkey.api;

import android.app.Activity;

/** Stand-in for the publisher SDK's cd-key center: it has no code to redeem, and says so. */
public class ZeusCdkey {
    private static final ZeusCdkey instance = new ZeusCdkey();

    public static ZeusCdkey getInstance() {
        return instance;
    }

    public void showCdKeyCenter(Activity activity, OnUseCdKeyListener listener) {
        listener.onFailed(-1, "no cd-key in the stand-in");
    }
}
