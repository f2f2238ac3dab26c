package com.zeus.user.api;

import android.util.Log;

/** Stand-in for the publisher SDK's user module (a sign-in service): it only logs the call. */
public class ZeusUser {
    private static final ZeusUser instance = new ZeusUser();

    public static ZeusUser getInstance() {
        return instance;
    }

    public void leisureGameSubject() {
        Log.i("ZeusUser", "leisureGameSubject");
    }
}
