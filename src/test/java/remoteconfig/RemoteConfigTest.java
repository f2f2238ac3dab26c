/*
 * Tests RemoteConfig against StubServer. started() does the setup once and keeps the activity and
 * a semaphore in static fields, so later tests reuse the already activated config. Its listener
 * runs runUmRemoteConfig when a fetch completes and releases the semaphore on activation, and
 * started() waits up to 30 s for that. The tests check the served value, that repeated or
 * malformed answers leave the active value, and the language code sent for Traditional Chinese.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.DeviceInfo;
import listener.ConfigActiveListener;
import store.ConfigStore;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Static, so the permit from the single activation is not tied to one test instance.
     */
    private static final Semaphore activated = new Semaphore(0);
    private static Activity activity;

    /** Starts RemoteConfig as ConfigTool.init does, once, and waits for the served config's activation. */
    private static RemoteConfig started() throws Exception {
        RemoteConfig config = RemoteConfig.getInstance();
        // A null activity marks the first call; every later call returns the set-up config at
        // once.
        if (activity == null) {
            StubServer.start();
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            config.setFeatureFlags(new FeatureFlags.Builder().setEnabled(false).build());
            config.setListener(new ConfigActiveListener() {
                @Override
                public void onActiveComplete() {
                    activated.release();
                }

                @Override
                public void onFetchComplete() {
                    RemoteConfig.getInstance().runUmRemoteConfig();
                }
            });
            config.init(activity);
            assertTrue(activated.tryAcquire(30, TimeUnit.SECONDS));
        }
        return config;
    }

    @Test
    public void servedKeyIsActivated() throws Exception {
        assertEquals("1", started().getString("first_pass"));
    }

    @Test
    public void rejectedAnswersLeaveActiveConfig() throws Exception {
        RemoteConfig config = started();
        ConfigStore store = ConfigStore.getInstance(activity);
        // The stored timestamp of the latest config is reused as updateTime to build a repeated
        // answer.
        String ts = store.queryLatest().timestamp;
        // the same updateTime again: not stored, so not activated
        config.applyRemoteConfig("{\"updateTime\":" + ts + ",\"data\":[{\"k\":\"first_pass\",\"v\":\"2\"}]}");
        assertEquals("1", config.getString("first_pass"));
        // a malformed element: stored, but the task does not activate it
        config.applyRemoteConfig("{\"updateTime\":7,\"data\":[{\"k\":\"first_pass\",\"v\":\"2\"},\"x\"]}");
        assertEquals(ts, store.queryLatest().timestamp);
        // and activated anyway, it is not merged
        store.saveConfig(store.getConfig().data);
        config.handleActivation(3, true);
        assertEquals("1", config.getString("first_pass"));
    }

    @Test
    public void traditionalChineseIsSentAsTw() {
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        // zh-Hant-TW is expected to become the short code tw in __language.
        assertEquals("tw", DeviceInfo.buildDeviceParams(RuntimeEnvironment.getApplication()).optString("__language"));
    }
}
