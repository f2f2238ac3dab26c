package com.anythink.splashad.api;

/**
 * Stand-in for the TopOn SDK's extra information handed on a splash's dismissal. The stand-in SDK
 * hands none.
 */
public interface ATSplashAdExtraInfo {
    IATSplashEyeAd getAtSplashEyeAd();
}
