package com.zeus.core.api.base;

/** Stand-in for the publisher SDK's sensitive-word check listener. */
public interface OnSensitiveWordsCheckListener {
    void onFailed(int errcode, String errmsg);

    void onSuccess(String information);
}
