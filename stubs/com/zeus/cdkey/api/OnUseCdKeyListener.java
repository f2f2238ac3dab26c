package com.zeus.cdkey.api;

/** Stand-in for the publisher SDK's cd-key listener. */
public interface OnUseCdKeyListener {
    void onSuccess(String rewardInfo);

    void onFailed(int code, String message);
}
