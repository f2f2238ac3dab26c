package com.zeus.indulgence.api;

import android.util.Log;

/** Stand-in for the publisher SDK's play-time module: it logs what it gets. */
public class ZeusIndulgence {
    private static final ZeusIndulgence instance = new ZeusIndulgence();

    public static ZeusIndulgence getInstance() {
        return instance;
    }

    public void setPlayingGame(boolean playing) {
        Log.i("ZeusIndulgence", "setPlayingGame " + playing);
    }
}
