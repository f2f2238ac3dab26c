package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppProfile;
import app.core.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigChangeNotifierTest {

    @Test
    public void listenerHearsOnceFidAndGeoAreKnown() throws Exception {
        // a call before any listener is filed does not block the later one
        ConfigChangeNotifier.notifyWhenReady("notifier_app");
        CountDownLatch heard = new CountDownLatch(1);
        ConfigChangeNotifier.registConfingChanedListener("ucc", heard::countDown);
        SdkConfig.getInstance().geo = null;
        ConfigChangeNotifier.notifyWhenReady("notifier_app");
        assertEquals(1, heard.getCount());
        AppProfile.get("notifier_app").fid = "fid1";
        SdkConfig.getInstance().geo = "US";
        // polled each second; without fid and geo it would tell only after four seconds
        assertTrue(heard.await(2500, TimeUnit.MILLISECONDS));
    }
}
