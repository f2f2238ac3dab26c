/*
 * Tests the A/B test path end to end against StubServer, the merge rules of TestCacheManager as
 * seen through ABTestManager.getValue, and that ABTestHelper starts only one timer for repeated
 * unchanged replies. The cache test shares state across its steps, so each assertion depends on
 * the merges before it.
 */
package abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cache.CacheProvider;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ABTestManagerTest {

    @Test
    public void servedExperimentReachesGetValue() throws Exception {
        StubServer.start();
        CountDownLatch updated = new CountDownLatch(1);
        // The update listener counts the latch down; getValue is checked only after it fires,
        // within 30 seconds.
        ABTestManager.init(Robolectric.buildActivity(Activity.class).setup().get(), updated::countDown);
        assertTrue(updated.await(30, TimeUnit.SECONDS));
        assertEquals("fast", ABTestManager.getInstance().getValue("level_speed", "none"));
    }

    /**
     * Builds a one-experiment config; expireTime goes into t and variables into the p array, each
     * as a {k, v, t} object.
     */
    private static String experiment(String path, long expireTime, String variables) {
        return "{\"experiments\":[{\"path\":\"" + path + "\",\"s\":2,\"e\":1,\"t\":" + expireTime + ",\"p\":[" + variables + "]}]}";
    }

    @Test
    public void cacheRules() {
        CacheProvider.init(RuntimeEnvironment.getApplication());
        TestCacheManager cache = TestCacheManager.getInstance();
        // Seconds, not milliseconds, matching the t field: an hour from now. The expired case uses
        // t = 1000, long past, so getValue gives its default 5.
        long later = System.currentTimeMillis() / 1000 + 3600;
        // an expired experiment gives the default
        cache.mergeConfig(experiment("old", 1000, "{\"k\":\"gone\",\"v\":\"1\",\"t\":\"int\"}"));
        assertEquals(5, ABTestManager.getInstance().getValue("gone", 5));
        // merge keeps old variable values and adds new variables
        cache.mergeConfig(experiment("p", later, "{\"k\":\"a\",\"v\":\"1\",\"t\":\"int\"}"));
        cache.mergeConfig(experiment("p", later, "{\"k\":\"a\",\"v\":\"2\",\"t\":\"int\"},{\"k\":\"b\",\"v\":\"3\",\"t\":\"int\"}"));
        assertEquals(1, ABTestManager.getInstance().getValue("a", 0));
        assertEquals(3, ABTestManager.getInstance().getValue("b", 0));
        // an empty config keeps the stored experiments
        cache.mergeConfig("");
        assertEquals(1, ABTestManager.getInstance().getValue("a", 0));
        // parameters added to an experiment that had none are taken
        cache.mergeConfig(experiment("bare", later, ""));
        cache.mergeConfig(experiment("bare", later, "{\"k\":\"c\",\"v\":\"4\",\"t\":\"int\"}"));
        assertEquals(4, ABTestManager.getInstance().getValue("c", 0));
    }

    private static long timerThreads() {
        // Counts threads whose names start with Timer-, the default names of java.util.Timer
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void nothingChangedRepliesKeepOneCountdown() throws Exception {
        ABTestHelper helper = new ABTestHelper();
        ABTestHelper.RequestTask task = helper.new RequestTask(helper, new JSONObject(), true, 4);
        long before = timerThreads();
        for (int i = 0; i < 3; i++) {
            // Three 2001 replies with an empty body; the poll below waits up to 2 seconds for
            // exactly one new Timer thread, so a second countdown would fail the test.
            task.new RequestCallback(task).onStatus(2001, "");
        }
        for (int i = 0; i < 20 && timerThreads() != before + 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(before + 1, timerThreads());
    }
}
