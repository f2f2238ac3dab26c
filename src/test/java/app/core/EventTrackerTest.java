/*
 * Runs EventTracker against StubServer and TrackStub inside Robolectric and checks what reaches
 * TrackStub.batches: events and user_set, user_setonce and user_add records with the fid, the
 * resend of a refused batch, event filtering, a database reset, the move of an old easpro_data
 * database and expiry cleanup. start runs before each test and again inside some tests to mimic a
 * fresh start; the helpers read delivered records by scanning the batch list.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.game.AppActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.callback.Callback;
import app.send.DataSender;
import app.send.EventCache;
import stubserver.StubServer;
import stubserver.TrackStub;

/** Tracking through EventTracker as PointTool calls it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    static final String APP = "YOUR_APP_ID";
    public ActivityController<AppActivity> controller;
    EventTracker tracker;

    /** PointTool's start: init, then createInstance in onClear; waits for the fid and config. */
    @Before
    public void start() throws Exception {
        StubServer.start();
        // The config filters filtered_evt by __event_name; start waits until AppProfile holds
        // these filters, so later tests see them applied.
        TrackStub.configs.put(APP, new JSONObject("{\"filters\":{\"__event_name\":[\"filtered_evt\"]}}"));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        EventTracker.init(controller.get(), new Callback() {
            @Override
            public void onNotify(String data) {
            }

            @Override
            public void onClear() {
                // tracker is assigned inside onClear, and the assertion right after init requires
                // init to have run onClear before returning.
                tracker = EventTracker.createInstance(APP);
            }
        });
        assertNotNull(tracker);
        await(() -> EventTracker.getFid() != null && !AppProfile.get(APP).eventFilters.isEmpty(), 20);
    }

    public static void await(Callable<Boolean> condition, int seconds) throws Exception {
        // Polls every 100 ms, seconds * 10 times at most, then checks once more so a failure is
        // reported as an assertion.
        for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** Records ("u" or "e") of the batches the stand-in took (2xx). */
    public static List<JSONObject> delivered(String kind) {
        List<JSONObject> records = new ArrayList<>();
        synchronized (TrackStub.batches) {
            for (JSONObject batch : TrackStub.batches) {
                JSONArray array = batch.optJSONArray(kind);
                // Only batches whose code is exactly 200 count, and a batch without this kind's
                // array adds nothing.
                for (int i = 0; batch.optInt("code") == 200 && array != null && i < array.length(); i++) {
                    records.add(array.optJSONObject(i));
                }
            }
        }
        return records;
    }

    public static JSONObject event(String name) {
        for (JSONObject record : delivered("e")) {
            if (name.equals(record.optString("__event_name"))) {
                return record;
            }
        }
        return null;
    }

    /** The last delivered user record of a data type that has the property. */
    public static JSONObject user(String dataType, String property) {
        JSONObject found = null;
        for (JSONObject record : delivered("u")) {
            // Keeps overwriting found, so the last matching record wins; with two user_add batches
            // for gems this is the later one.
            if (dataType.equals(record.optString("__data_type")) && record.optJSONObject("props").has(property)) {
                found = record;
            }
        }
        return found;
    }

    @Test
    public void eventAndUserPropertiesReachTheStandInWithTheFid() throws Exception {
        EventTracker.trackEvent("level_up", "{\"level\":3}");
        tracker.reportUserInfo("{\"vip\":1}");
        tracker.setFirstUserInfo("{\"channel\":\"store\"}");
        tracker.addUserProperty("{\"coins\":2}");
        // All four calls are made before the pause; delivery is then awaited for up to 40 seconds.
        controller.pause();
        await(() -> event("level_up") != null && user("user_set", "vip") != null
                && user("user_setonce", "channel") != null && user("user_add", "coins") != null, 40);
        String fid = EventTracker.getFid();
        assertEquals(3, event("level_up").getJSONObject("props").getInt("level"));
        assertEquals(fid, event("level_up").getString("__fid"));
        assertEquals(fid, user("user_set", "vip").getString("__fid"));
        assertEquals(fid, user("user_setonce", "channel").getString("__fid"));
        assertEquals(fid, user("user_add", "coins").getString("__fid"));
    }

    @Test
    public void aRefusedBatchIsResentUnchangedWithAGrownCounter() throws Exception {
        int from = TrackStub.batches.size();
        TrackStub.refuse.set(1);
        EventTracker.trackEvent("retry_evt", null);
        await(() -> event("retry_evt") != null, 60);
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject batch : TrackStub.batches.subList(from, TrackStub.batches.size())) {
            // Collects posts carrying sum, starting at the first one answered 503 and keeping
            // every later one, so posts 0 and 1 are the refused try and the resend.
            if (batch.has("sum") && (batch.optInt("code") == 503 || !posts.isEmpty())) {
                posts.add(batch);
            }
        }
        assertEquals(200, posts.get(1).getInt("code"));
        assertEquals(posts.get(0).getString("md5"), posts.get(1).getString("md5"));
        assertEquals(posts.get(0).getInt("sum") + 1, posts.get(1).getInt("sum"));
    }

    @Test
    public void aFilteredEventIsNotStored() throws Exception {
        EventTracker.trackEvent("filtered_evt", null);
        EventTracker.trackEvent("kept_evt", null);
        Thread.sleep(300);
        controller.pause();
        await(() -> event("kept_evt") != null, 40);
        // kept_evt, tracked after it, has arrived, so a missing filtered_evt is not just a late
        // one.
        assertNull(event("filtered_evt"));
    }

    @Test
    public void userAddSumsAndUserSetOnceKeepsTheFirstValue() throws Exception {
        tracker.setFirstUserInfo("{\"first_channel\":\"a\"}");
        tracker.addUserProperty("{\"gems\":2,\"rank\":\"top\"}");
        Thread.sleep(300);
        tracker.setFirstUserInfo("{\"first_channel\":\"b\"}");
        // Second round: gems "0.5" is added to 2, giving "2.5"; rank 1 leaves the earlier "top";
        // first_channel b does not replace a.
        tracker.addUserProperty("{\"gems\":\"0.5\",\"rank\":1}");
        Thread.sleep(300);
        controller.pause();
        await(() -> user("user_add", "gems") != null, 40);
        assertEquals("a", user("user_setonce", "first_channel").getJSONObject("props").getString("first_channel"));
        // user returns the last user_add record with gems, which holds the summed value.
        assertEquals("2.5", user("user_add", "gems").getJSONObject("props").getString("gems"));
        assertEquals("top", user("user_add", "gems").getJSONObject("props").getString("rank"));
    }

    @Test
    public void recordsAfterADatabaseResetAreStillSent() throws Exception {
        EventTracker.trackEvent("before_reset", null);
        controller.pause();
        await(() -> event("before_reset") != null, 40);
        // the cleanup at the next start fails on SQLite and resets the database
        Field helper = EventCache.class.getDeclaredField("helper");
        // EventCache's private helper is opened by reflection to drop the event table under it.
        helper.setAccessible(true);
        ((SQLiteOpenHelper) helper.get(EventCache.getInstance(controller.get()))).getWritableDatabase().execSQL("DROP TABLE event");
        // start runs again in the same test with the table gone, and after_reset must still be
        // delivered.
        start();
        EventTracker.trackEvent("after_reset", null);
        controller.pause();
        await(() -> event("after_reset") != null, 40);
    }

    @Test
    public void anOldV3DatabaseIsPostedThenRemoved() throws Exception {
        SQLiteDatabase db = controller.get().openOrCreateDatabase("easpro_data", 0, null);
        // Builds the old layout by hand: user and event tables with __id, creattime and __data,
        // and one event whose __data names v3_evt.
        db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
        db.execSQL("INSERT INTO event (creattime, __data) VALUES (?, ?)", new Object[]{1, "{\"__event_name\":\"v3_evt\"}"});
        db.close();
        // A new process: DataSender.init runs once per process.
        Field initialized = DataSender.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing the flag makes the next start run DataSender.init again.
        initialized.set(null, false);
        start();
        File file = controller.get().getDatabasePath("easpro_data");
        // Waits up to 60 seconds for the file to go, then requires v3_evt among the delivered
        // events.
        await(() -> !file.exists(), 60);
        assertNotNull(event("v3_evt"));
    }

    @Test
    public void expiredRecordsAreDeletedWhenTheTrackerStarts() throws Exception {
        EventCache cache = EventCache.getInstance(controller.get());
        int before = cache.getEventCount();
        EventTracker.trackEvent("old_evt", null);
        await(() -> cache.getEventCount() == before + 1, 5);
        // The 2-second gap makes old_evt at least 2000 ms old when new_evt is stored.
        Thread.sleep(2000);
        EventTracker.trackEvent("new_evt", null);
        await(() -> cache.getEventCount() == before + 2, 5);
        SdkConfig.dataRetentionTime = 1500;
        // With retention 1500, under the 2000 ms gap, the test expects start to drop old_evt and
        // every earlier record while keeping new_evt, for a count of 1; the check comes right
        // after start, so that deletion must finish before start returns.
        start();
        // Set back right after start so later tests do not run with the 1500 value.
        SdkConfig.dataRetentionTime = 0;
        assertEquals(1, cache.getEventCount());
    }
}
