package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's attribution (see Adjust): the network and tracker name.
 */
public class AdjustAttribution {
    public String network;
    public String trackerName;
}
