package com.anythink.core.api;

/**
 * Stand-in for the TopOn SDK's error: a numeric code as text and a description.
 */
public class AdError {
    private final String mCode;
    private final String mDesc;

    public AdError(String code, String desc) {
        mCode = code;
        mDesc = desc;
    }

    public String getCode() {
        return mCode;
    }

    public String getFullErrorInfo() {
        return "code:[" + mCode + "] desc:[" + mDesc + "]";
    }

    public String printStackTrace() {
        return getFullErrorInfo();
    }
}
