package com.zeus.core.impl;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the publisher SDK's core, as the ad plug-ins call it: it reads an asset of the app
 * as text. The host gives it the app with init() before any plug-in reads an asset.
 */
public class ZeusSDK {
    private static final String TAG = "ZeusSDK";
    private static final ZeusSDK INSTANCE = new ZeusSDK();

    private Context mContext;

    public static ZeusSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The asset's text, or null when it cannot be read. */
    public String parseAssetsFile(String fileName) {
        try (InputStream in = mContext.getAssets().open(fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + fileName, e);
            return null;
        }
    }
}
