/*
 * Calls the static SdkBridge methods that the game script uses and checks what comes back. Before
 * each test, StubServer starts, ANDROID_ID is set to device_1 and a fresh AppActivity is built.
 * Replies to the script are read as "key=value" messages logged under CocosJsbBridge.TAG, after
 * the main looper has been idled. Tracked events and user properties are read through
 * EventTrackerTest's event and user helpers, which the tests poll with await after pausing the
 * activity. Reports of props changes are checked in the ZeusAnalytics.TAG log.
 */
package jsbridge;

import static app.core.EventTrackerTest.await;
import static app.core.EventTrackerTest.event;
import static app.core.EventTrackerTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zeus.analytics.api.ZeusAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdk.PointTool;
import stubserver.StubServer;

/** The script's bridge calls, with SdkBridge set up by the game's activity as it starts. */
@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
    ActivityController<AppActivity> controller;

    @Before
    public void start() throws Exception {
        StubServer.start();
        // ANDROID_ID is written before the activity is built, so the device_id asserted later is
        // device_1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device_1");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The backFunc replies so far, as "key=value", after the main looper's work. */
    static List<String> replies() {
        // Idling first runs the replies posted to the main looper, so they reach the log before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJsbBridge.TAG)) {
            replies.add(item.msg);
        }
        return replies;
    }

    static String reply(String key) {
        String found = null;
        // Every reply is scanned and the last match wins, so a repeated key yields its newest
        // value; with no match the result is null.
        for (String reply : replies()) {
            if (reply.startsWith(key + "=")) {
                found = reply.substring(key.length() + 1);
            }
        }
        return found;
    }

    @Test
    public void trackingAndThePrivacyConsentReachTheCollectionStandIn() throws Exception {
        SdkBridge.trackPoint("bridge_evt", "{\"level\":2}");
        SdkBridge.trackPoint("runUserInfo", "");
        controller.pause();
        // The runUserInfo point is followed by user_set records for device_id and current_version,
        // which are awaited together with the event.
        await(() -> event("bridge_evt") != null && user("user_set", "device_id") != null
                && user("user_set", "current_version") != null, 40);
        assertEquals("1.0", user("user_set", "current_version").getJSONObject("props").getString("current_version"));
        assertEquals(2, event("bridge_evt").getJSONObject("props").getInt("level"));
        assertEquals("device_1", user("user_set", "device_id").getJSONObject("props").getString("device_id"));
        assertTrue(user("user_set", "device_id").getJSONObject("props").has("area"));
    }

    @Test
    public void configNamesGetTheirCloudCnfReplies() throws Exception {
        // The map entries are joined with each mapCnf name, so map1 and speed ask for map1speed.
        SdkBridge.setConfigNames("{\"base\":[\"first_pass\",\"none_such\"],\"map\":[\"map1\"],\"mapCnf\":[\"speed\"]}");
        // cheat and repay_1 are not named in the request, yet replies are expected for them; the
        // wait ends once cheat#0 appears.
        await(() -> replies().contains("cloudCnf=cheat#0"), 20);
        List<String> replies = replies();
        assertTrue(replies.contains("cloudCnf=first_pass#1"));
        assertTrue(replies.contains("cloudCnf=map1speed#2"));
        assertTrue(replies.contains("cloudCnf=repay_1#{\"gold\":100}"));
        // A name the config does not know gets no reply at all.
        assertFalse(replies.toString().contains("none_such"));
    }

    @Test
    public void activityJoinCommitAndQueryGetTheirReplies() throws Exception {
        SdkBridge.joinEpActivity("{\"user_id\":\"u1\",\"activity_id\":\"ep\",\"weight\":1,\"end_time\":0}");
        await(() -> reply("joinEPAct") != null, 10);
        // The room id replied for the join is reused for the commit and the query.
        String room = reply("joinEPAct");
        SdkBridge.commitEpActivity("{\"user_id\":\"u1\",\"activity_id\":\"ep\",\"room_id\":\"" + room
                + "\",\"score\":5,\"extends_info\":\"a\"}");
        await(() -> reply("commitEPAct") != null, 10);
        assertEquals("9999", reply("commitEPAct"));
        SdkBridge.queryEpActivity("{\"activity_id\":\"ep\",\"room_id\":\"" + room + "\"}");
        await(() -> reply("fetchEPAct") != null, 10);
        // The query's reply joins the user id and the extends info with #.
        assertEquals("u1#a", reply("fetchEPAct"));
    }

    @Test
    public void publisherCallsGetTheirReplies() {
        SdkBridge.loadAndShowRewardVideo("reward_1");
        SdkBridge.loadAndShowRewardVideo("");
        SdkBridge.requestAd("hero");
        SdkBridge.requestAd("admin_01");
        // Taken before the calls, so the getTime reply must be no earlier than this.
        long before = System.currentTimeMillis();
        SdkBridge.closeAd();
        SdkBridge.showSplash();
        List<String> replies = replies();
        // indexOf + 1 checks that the -2 reply comes right after 9999. lastIndexOf checks that the
        // second -2 comes right after the -1 from the empty id.
        assertEquals(replies.indexOf("showVideo=9999") + 1, replies.indexOf("showVideo=-2"));
        assertEquals(replies.indexOf("showVideo=-1") + 1, replies.lastIndexOf("showVideo=-2"));
        // The hero request's reply comes before the admin_01 request's reply.
        assertTrue(replies.indexOf("sensitive=9999") < replies.indexOf("sensitive=-1"));
        assertTrue(Long.parseLong(reply("getTime")) >= before);
        assertEquals("stub_store", reply("getChannelName"));
    }

    @Test
    public void trackPointBeforeTheTrackerIsReadyIsDropped() throws Exception {
        // With pointSdk cleared, early_evt is dropped; after init on the running activity,
        // late_evt is delivered.
        PointTool.pointSdk = null;
        SdkBridge.trackPoint("early_evt", "{}");
        SdkBridge.init(controller.get());
        SdkBridge.trackPoint("late_evt", "{}");
        controller.pause();
        await(() -> event("late_evt") != null, 40);
        assertNull(event("early_evt"));
    }

    @Test
    public void badJsonAndMissingKeysSendNothing() throws Exception {
        SdkBridge.joinEpActivity("{not json");
        SdkBridge.commitEpActivity("{\"user_id\":\"u1\",\"activity_id\":\"ep\"}");
        SdkBridge.queryEpActivity("{\"activity_id\":\"ep\"}");
        // %s is filled either with nothing or with a propsNum field, giving the same record
        // without and with it.
        String props = "{\"scene\":\"shop\",\"reason\":\"buy\",\"propsInfoList\":[{\"propsId\":\"gem\",\"beforeNum\":3,\"afterNum\":1%s}]}";
        SdkBridge.showRewardAd(String.format(props, ""));
        SdkBridge.dismissAd(String.format(props, ""));
        SdkBridge.dismissAd(String.format(props, ",\"propsNum\":2"));
        // A fixed sleep, because there is nothing to await when no reply is expected.
        Thread.sleep(1000);
        assertEquals(List.of(), replies());
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag(ZeusAnalytics.TAG);
        assertEquals(1, reports.size());
        // Bad JSON and missing room_id keys produce no replies. Of the three props calls, only
        // dismissAd with propsNum sends a report: "gem 3->1 (2)".
        assertTrue(reports.get(0).msg.startsWith("propsGet shop buy [gem 3->1 (2)]"));
    }
}
