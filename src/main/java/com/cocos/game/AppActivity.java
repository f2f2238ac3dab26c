package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import jsbridge.SdkBridge;

/**
 * The game's activity. In a real build it extends the engine's activity; the engine is not here.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkBridge.init(this);
    }
}
