/*
 * Wraps a deferred H5 preload request as a Runnable: it holds a CampaignResponseHandler and three
 * strings, and when run passes the handler's host settings, campaign unit and campaigns to the
 * reward adapter manager, with an H5PreloadCallback built around this task.
 */
package com.mbridge.msdk.reward.h5;

import com.mbridge.msdk.foundation.download.download.H5DownLoadManager;
import com.mbridge.msdk.reward.adapter.RewardAdapterManager;

final class H5PreloadTask implements Runnable {
    /**
     * Host fields, campaign unit and campaigns are read through this reference only when run
     * executes, so they reflect the handler's state at that moment.
     */
    final CampaignResponseHandler owner;
    final String firstValue;
    final String secondValue;
    final String thirdValue;

    H5PreloadTask(CampaignResponseHandler owner, String firstValue, String secondValue, String thirdValue) {
        this.owner = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    // Hands the campaign and its locally cached H5 template address to the adapter manager.
    @Override
    public final void run() {
        // thirdValue is passed at two argument positions, and the entry URL goes both raw and
        // resolved through H5DownLoadManager.
        RewardAdapterManager.getInstance().preloadH5Resources(this.owner.host.context, this.owner.host.placementId, this.owner.host.unitId, this.owner.host.rewardType, this.firstValue, this.owner.campaignUnit.getRequestIdNotice(), this.secondValue, this.thirdValue, this.owner.campaignUnit.getCMPTEntryUrl(), this.owner.host.localRequestId, this.owner.campaignUnit, this.owner.campaigns, H5DownLoadManager.getInstance().getH5ResAddress(this.owner.campaignUnit.getCMPTEntryUrl()), this.thirdValue, this.owner.host.timeout, new H5PreloadCallback(this), true);
    }
}
