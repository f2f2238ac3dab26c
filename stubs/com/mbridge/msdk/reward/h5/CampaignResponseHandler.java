package com.mbridge.msdk.reward.h5;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the reward SDK's handler of a campaign response: it holds the host's fields, the
 * campaign unit and its campaigns, which H5PreloadTask reads when it runs.
 */
public final class CampaignResponseHandler {
    final Host host = new Host();
    CampaignUnit campaignUnit;
    List<String> campaigns;

    /** The reward ad that asked for the campaigns. */
    static final class Host {
        Context context;
        String placementId;
        String unitId;
        int rewardType;
        String localRequestId;
        long timeout;
    }

    /** One campaign response: its request id notice and the entry URL of its H5 template. */
    public static final class CampaignUnit {
        final String requestIdNotice;
        final String cmptEntryUrl;

        CampaignUnit(String requestIdNotice, String cmptEntryUrl) {
            this.requestIdNotice = requestIdNotice;
            this.cmptEntryUrl = cmptEntryUrl;
        }

        String getRequestIdNotice() {
            return requestIdNotice;
        }

        String getCMPTEntryUrl() {
            return cmptEntryUrl;
        }
    }
}
