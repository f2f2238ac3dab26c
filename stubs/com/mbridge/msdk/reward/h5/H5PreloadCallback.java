package com.mbridge.msdk.reward.h5;

/**
 * Stand-in for the reward SDK's answer to an H5 preload: it holds the task that asked.
 */
public final class H5PreloadCallback {
    final H5PreloadTask task;

    H5PreloadCallback(H5PreloadTask task) {
        this.task = task;
    }
}
