package com.mbridge.msdk.reward.adapter;

import android.content.Context;

import com.mbridge.msdk.reward.h5.CampaignResponseHandler.CampaignUnit;
import com.mbridge.msdk.reward.h5.H5PreloadCallback;

import java.util.List;

/**
 * Stand-in for the reward SDK's adapter manager: preloadH5Resources keeps the last request it was
 * given in lastPreload; nothing is loaded.
 */
public final class RewardAdapterManager {
    private static final RewardAdapterManager INSTANCE = new RewardAdapterManager();
    public volatile Preload lastPreload;

    public record Preload(Context context, String placementId, String unitId, int rewardType,
                          String firstValue, String requestIdNotice, String secondValue, String thirdValue,
                          String cmptEntryUrl, String localRequestId, CampaignUnit campaignUnit,
                          List<String> campaigns, String h5ResAddress, String fourthValue, long timeout,
                          H5PreloadCallback callback, boolean flag) {
    }

    public static RewardAdapterManager getInstance() {
        return INSTANCE;
    }

    public void preloadH5Resources(Context context, String placementId, String unitId, int rewardType,
                                   String firstValue, String requestIdNotice, String secondValue, String thirdValue,
                                   String cmptEntryUrl, String localRequestId, CampaignUnit campaignUnit,
                                   List<String> campaigns, String h5ResAddress, String fourthValue, long timeout,
                                   H5PreloadCallback callback, boolean flag) {
        lastPreload = new Preload(context, placementId, unitId, rewardType, firstValue, requestIdNotice,
                secondValue, thirdValue, cmptEntryUrl, localRequestId, campaignUnit, campaigns, h5ResAddress,
                fourthValue, timeout, callback, flag);
    }
}
