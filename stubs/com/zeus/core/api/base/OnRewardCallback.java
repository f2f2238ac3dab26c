package com.zeus.core.api.base;

/** Stand-in for the publisher SDK's reward callback. */
public interface OnRewardCallback {
    void onReward(String info);
}
