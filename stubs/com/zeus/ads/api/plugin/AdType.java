package com.zeus.ads.api.plugin;

/**
 * Stand-in for the publisher SDK's ad types, as the ad plug-ins name them.
 */
public enum AdType {
    SPLASH("splash"),
    VIDEO("video"),
    INTERSTITIAL("interstitial"),
    FULLSCREEN_VIDEO("fullscreen_video");

    private final String value;

    AdType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
