package abtest;

import android.content.Context;

import cache.CacheProvider;
import listener.ConfigUpdateListener;

/**
 * Entry point of the A/B tests: init starts the experiment requests, getValue reads the live
 * experiments.
 */
public class ABTestManager {
    private static final ABTestManager instance = new ABTestManager();

    public static ABTestManager getInstance() {
        return instance;
    }

    /**
     * The disk cache is set up first, so cached experiments and merges are kept.
     */
    public static void init(Context context, ConfigUpdateListener listener) {
        CacheProvider.init(context);
        new ABTestHelper().init(context, listener);
    }

    /**
     * defaultValue picks the type of the value and is returned when the experiment is missing,
     * expired or its value does not parse.
     */
    public Object getValue(String key, Object defaultValue) {
        Object value = TestCacheManager.getInstance().getExperimentValue(key, defaultValue);
        return value == null ? defaultValue : value;
    }
}
