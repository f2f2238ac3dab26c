package app.util;

import logging.Logger;

/**
 * The tracker's clock: the local clock corrected by the offset SntpClient measures against the
 * NTP host. Until a query succeeds the offset is 0 and synced is false.
 */
public class TimeSync {
    private static final String NTP_HOST = "ntp.example";
    private static final int NTP_TIMEOUT = 5000;
    private static final TimeSync instance = new TimeSync();

    public volatile boolean synced;
    private volatile long offset;

    public static TimeSync getInstance() {
        return instance;
    }

    /**
     * Queries the NTP host while not yet synced, so a failed calibration is tried again on the
     * next check.
     */
    public boolean isCalibrated() {
        if (!synced) {
            calibrate();
        }
        return synced;
    }

    private synchronized void calibrate() {
        if (synced) {
            return;
        }
        SntpClient client = new SntpClient();
        if (client.queryOffset(NTP_HOST, NTP_TIMEOUT)) {
            offset = client.getOffset();
            synced = true;
            Logger.debug("time calibrated, offset:" + offset);
        } else {
            Logger.debug("time calibration failed");
        }
    }

    /** The server's clock, in ms. */
    public long getServerTime() {
        return System.currentTimeMillis() + offset;
    }

    /** The time records and requests carry, in ms: the server's clock. */
    public long getCurrentTime() {
        return getServerTime();
    }
}
