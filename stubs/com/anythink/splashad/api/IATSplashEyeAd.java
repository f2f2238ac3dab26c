package com.anythink.splashad.api;

/**
 * Stand-in for the TopOn SDK's splash eye ad (a small ad left after a splash closes). The stand-in
 * SDK shows none.
 */
public interface IATSplashEyeAd {
    void destroy();
}
