package com.anythink.core.api;

/**
 * Stand-in for the TopOn SDK's record of one shown ad. The stand-in SDK fills no real network in:
 * its network firm id is 0, the network placement and ad source are the TopOn placement, the
 * bidding flag, eCPM and revenue are zero, and each show gets its own show id.
 */
public class ATAdInfo {
    private static int sShows;

    private final String mPlacementId;
    private final String mScenarioId;
    private final String mShowId;

    public ATAdInfo(String placementId, String scenarioId) {
        mPlacementId = placementId;
        mScenarioId = scenarioId;
        mShowId = placementId + "_" + (++sShows);
    }

    public int getNetworkFirmId() {
        return 0;
    }

    public String getNetworkPlacementId() {
        return mPlacementId;
    }

    public String getAdsourceId() {
        return mPlacementId;
    }

    public String getShowId() {
        return mShowId;
    }

    public boolean isHeaderBiddingAdsource() {
        return false;
    }

    public double getEcpm() {
        return 0;
    }

    public Double getPublisherRevenue() {
        return 0.0;
    }

    public String getCurrency() {
        return "USD";
    }

    @Override
    public String toString() {
        return "ATAdInfo{placement=" + mPlacementId + ", scenario=" + mScenarioId + ", showId=" + mShowId + "}";
    }
}
