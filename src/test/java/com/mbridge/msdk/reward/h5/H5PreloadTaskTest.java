/*
 * Checks that H5PreloadTask reads its handler's fields when it runs, not when it is built. The
 * Preload that RewardAdapterManager last received must carry the changed unit id, timeout, request
 * id, URL and campaigns. It must also carry H5DownLoadManager's resource address for the new URL,
 * the last constructor argument and a callback that points back at the task.
 */
package com.mbridge.msdk.reward.h5;

import static org.junit.Assert.assertEquals;

import com.mbridge.msdk.foundation.download.download.H5DownLoadManager;
import com.mbridge.msdk.reward.adapter.RewardAdapterManager;

import org.junit.Test;

import java.util.List;

public class H5PreloadTaskTest {
    // Fields changed after the task is built are what the manager gets, with the H5 address of the URL.
    @Test
    public void runHandsOnOwnerFieldsAsTheyStandAtRun() {
        CampaignResponseHandler handler = new CampaignResponseHandler();
        handler.host.unitId = "old";
        handler.campaignUnit = new CampaignResponseHandler.CampaignUnit("n0", "https://a.example/old.html");
        // The task is built while the handler still holds "old" and the n0 URL, so any value fixed
        // at construction would fail the asserts below.
        H5PreloadTask task = new H5PreloadTask(handler, "a", "b", "c");
        handler.host.unitId = "unit";
        handler.host.timeout = 5;
        handler.campaignUnit = new CampaignResponseHandler.CampaignUnit("n1", "https://a.example/t.html");
        handler.campaigns = List.of("c1");
        task.run();
        RewardAdapterManager.Preload p = RewardAdapterManager.getInstance().lastPreload;
        assertEquals("unit", p.unitId());
        assertEquals(5, p.timeout());
        assertEquals("n1", p.requestIdNotice());
        assertEquals("https://a.example/t.html", p.cmptEntryUrl());
        assertEquals(List.of("c1"), p.campaigns());
        assertEquals(H5DownLoadManager.getInstance().getH5ResAddress("https://a.example/t.html"), p.h5ResAddress());
        // Of the three string arguments, only the last one, "c", is checked.
        assertEquals("c", p.fourthValue());
        assertEquals(task, p.callback().task);
    }
}
