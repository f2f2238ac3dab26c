package com.adjust.sdk;

import java.util.UUID;

/**
 * Stand-in for the Adjust attribution SDK: an adid made for this run, and an attribution whose
 * network and tracker name say they come from this stand-in (not Organic).
 */
public final class Adjust {
    private static final String ADID = UUID.randomUUID().toString().replace("-", "");

    private Adjust() {
    }

    public static String getAdid() {
        return ADID;
    }

    public static AdjustAttribution getAttribution() {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Stand-in network";
        attribution.trackerName = "Stand-in tracker";
        return attribution;
    }
}
