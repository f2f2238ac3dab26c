package com.cocos.game;

import android.app.Activity;

/**
 * The game's activity. In a real build it extends the engine's activity; the engine is not here.
 */
public class AppActivity extends Activity {
}
