package com.zeus.ads.api.plugin;

/**
 * Stand-in for the publisher SDK's ad-platform names: the platform an ad plug-in reports in its
 * callbacks. Only the platform of the plug-ins here is listed.
 */
public enum AdPlatform {
    TOPON_AD
}
