package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracker's settings: per run (instance fields, filled by EventTracker.init and the REG answer)
 * and per app config (static fields, from the CONFIG answer).
 */
public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    public static int sendLimit = 20;
    /** seconds */
    public static int sendInterval = 15;
    public static int eventBatchSize = 100;
    /** ms; 0 means defaultDataRetentionTime */
    public static long dataRetentionTime = 0L;
    public static long defaultDataRetentionTime = 7L * 24 * 3600 * 1000;
    /** 0 means defaultMaxRecords */
    public static int configMaxRecords = 0;
    public static int defaultMaxRecords = 10000;
    public static String v3TrackUrl = "https://e3log1.sdk-global.example/track/v3/";
    public static String inlandV5TrackUrl = "https://e5log1.sdk-inland.example/track/v5/";
    public static String comV5TrackUrl = "https://e5log1.sdk-global.example/track/v5/";

    public String appId;
    public String region;
    public String geo;
    public boolean inland;
    /** 0 means test; production otherwise */
    public int environment = 1;
    public List<String> testDeviceIds = new ArrayList<>();
    public String deviceId;
    public String sdkVersion = "1.0.0";

    public static SdkConfig getInstance() {
        return instance;
    }
}
