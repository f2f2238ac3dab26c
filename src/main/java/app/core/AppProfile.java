package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What the tracker knows of one app: its fid, the event filters from its config, its first start
 * and its active days.
 */
public class AppProfile {
    private static final Map<String, AppProfile> profiles = new HashMap<>();

    public String fid;
    /** property name to the list of values whose events are dropped */
    public Map<String, Object> eventFilters = new HashMap<>();
    public long firstStartTime;
    public int activeDays;

    public static synchronized AppProfile get(String appId) {
        AppProfile profile = profiles.get(appId);
        if (profile == null) {
            profile = new AppProfile();
            profiles.put(appId, profile);
        }
        return profile;
    }
}
