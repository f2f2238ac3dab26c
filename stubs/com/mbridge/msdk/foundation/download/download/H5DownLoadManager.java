package com.mbridge.msdk.foundation.download.download;

import java.io.File;

/**
 * Stand-in for the ad SDK's H5 template cache: a template is kept under the temp directory in a
 * file named from its URL's hash.
 */
public final class H5DownLoadManager {
    private static final H5DownLoadManager INSTANCE = new H5DownLoadManager();
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "h5");

    public static H5DownLoadManager getInstance() {
        return INSTANCE;
    }

    // The local file address where the template of url is kept.
    public String getH5ResAddress(String url) {
        return new File(dir, Integer.toHexString(url.hashCode()) + ".html").toURI().toString();
    }
}
