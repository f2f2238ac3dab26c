/*
 * Checks on Robolectric that the attribution read from Adjust is reported as a user_setonce
 * record, with its network as __network_name and its tracker name as eas_tracker_name. It also
 * checks that this record goes out only once. The test starts the app through EventTrackerTest and
 * waits up to 90 s for the record. It then tracks a later event and counts the delivered user
 * records that carry __network_name.
 */
package app.sync;

import static app.core.EventTrackerTest.await;
import static app.core.EventTrackerTest.delivered;
import static app.core.EventTrackerTest.user;
import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.EventTracker;
import app.core.EventTrackerTest;

@RunWith(RobolectricTestRunner.class)
public class AdjustSyncTest {

    /** The code's delays: the adid poll after 20 s, the attribution poll 20 s later. */
    @Test
    public void aNonOrganicAttributionIsReportedOnceAsUserSetOnce() throws Exception {
        EventTrackerTest start = new EventTrackerTest();
        start.start();
        await(() -> user("user_setonce", "__network_name") != null, 90);
        JSONObject props = user("user_setonce", "__network_name").getJSONObject("props");
        assertEquals(Adjust.getAttribution().network, props.getString("__network_name"));
        assertEquals(Adjust.getAttribution().trackerName, props.getString("eas_tracker_name"));
        // The pause leaves room for a repeated report, which the count at the end would catch.
        Thread.sleep(2500);
        EventTracker.trackEvent("after_attribution", null);
        start.controller.pause();
        // Awaiting the later event in the delivered "e" records makes the "u" count below cover
        // everything sent up to then.
        await(() -> delivered("e").toString().contains("after_attribution"), 40);
        assertEquals(1, delivered("u").stream().filter(r -> r.optJSONObject("props").has("__network_name")).count());
    }
}
