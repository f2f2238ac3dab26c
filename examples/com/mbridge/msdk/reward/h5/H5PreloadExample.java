package com.mbridge.msdk.reward.h5;

import com.mbridge.msdk.reward.adapter.RewardAdapterManager;

import java.util.List;

/**
 * Does the SDK's part for H5PreloadTask: a handler with one campaign, the task run, and what the
 * adapter manager received printed. No Android runtime runs here, so the host has no context.
 */
public class H5PreloadExample {
    public static void main(String[] args) {
        CampaignResponseHandler handler = new CampaignResponseHandler();
        handler.host.placementId = "placement-1";
        handler.host.unitId = "unit-1";
        handler.host.rewardType = 1;
        handler.host.localRequestId = "local-1";
        handler.host.timeout = 30000;
        handler.campaignUnit = new CampaignResponseHandler.CampaignUnit("notice-1", "https://cdn.example/h5/index.html");
        handler.campaigns = List.of("campaign-1");
        new H5PreloadTask(handler, "first", "second", "third").run();
        System.out.println(RewardAdapterManager.getInstance().lastPreload);
    }
}
