package com.cocos.game;

import android.util.Log;

/**
 * Stand-in for the engine's script bridge. In a real build backFunc hands each reply to the game's
 * script; the engine is not here, so each reply is logged under TAG as "key=value".
 */
public class CocosJsbBridge {
    public static final String TAG = "CocosJsbBridge";

    public static void backFunc(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void backFunc(String key, int value) {
        backFunc(key, String.valueOf(value));
    }
}
