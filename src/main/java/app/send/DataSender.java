/*
 * Queues analytics records on a small thread pool, filters them per app, stores them in an event
 * cache and uploads them in batches, with a separate loop that drains a legacy cache. Records
 * enter through saveEventData or saveUserData and are filtered and cached by SaveDataTask. A size
 * check, the periodic timer and triggerSend all lead into sendDataOfType. That method keeps one
 * upload in flight through the canSend flag. It also persists the pending payload, its hash and a
 * request counter in LocalStorage, so a payload survives restarts and is resent unchanged until a
 * status from 200 to 300 arrives.
 */
package app.send;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DataRecord;
import app.core.SdkConfig;
import app.core.AppProfile;

import app.util.HashUtil;
import app.util.HttpUtil;
import app.util.JsonBuilder;
import app.util.LocalStorage;
import app.util.NetworkState;
import app.util.StringUtils;
import app.util.TimeSync;

import logging.Logger;

/**
 * <pre>
 *     desc   :数据发送器
 * </pre>
 */
public class DataSender {

    /**
     * Capacity of the executor's waiting queue; once 50 tasks wait and all 5 threads are busy,
     * execute throws and the submitter logs the error and drops that task.
     */
    private final static int MAX_QUEUE_SIZE = 50;
    /**
     * Set to false when an upload starts and back to true on every outcome of it, so only one v5
     * upload runs at a time across the pool and the timer.
     */
    private static volatile boolean canSend = true; // true 可以发送数据 false 数据还未发送成功
    /**
     * Guards the legacy loop separately from canSend, so a legacy upload and a v5 upload may run
     * at the same time.
     */
    private static volatile boolean canSendV3 = true; // true 可以发送v3缓存数据 false 数据还未发送成功
    private final static int TIMER_DELAY = 5000;
    private static EventCache eventCache;
    private static V3DbHelper fallbackCache;
    private static boolean initialized;
    private static DataSender instance;
    /**
     * 3 core and 5 maximum threads; extra threads start only once the bounded queue is full, so at
     * most 3 run until 50 tasks wait.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1L, TimeUnit.SECONDS, new LinkedBlockingDeque(MAX_QUEUE_SIZE));
    Timer timer = null;
    /**
     * Maps the hash of each payload built since start, or loaded at init, to its build time in
     * seconds; only membership is read, to decide whether an attempt increments requestSum.
     */
    private HashMap sendTimes = new HashMap();
    /**
     * Wall-clock millis of the last send that passed the 2-second throttle.
     */
    private long lastSendTime = 0;

    /**
     * Hash of the last payload the server accepted, sent in every request; "UNKNOWN" before any
     * success.
     */
    private volatile static String successKey;
    /**
     * Hash of the payload currently pending.
     */
    private volatile static String cacheKey;
    /**
     * Number of attempts made for the pending payload, persisted across restarts and reset to 0 on
     * success.
     */
    private static AtomicInteger requestSum;

    private DataSender() {
    }

    /**
     * 单例初始化
     * @return 实例对象
     */
    public static DataSender getInstance() {
        if (DataSender.instance == null) {
            DataSender.instance = new DataSender();
        }
        return DataSender.instance;
    }

    /**
     * 初始化请求和缓存的状态
     */
    private void initCacheState() {
        // -1 is treated as no saved count, so the counter starts from 0.
        int defReqSum = LocalStorage.getInstance().getInt("__requestsum_yf");
        if (defReqSum == -1) {
            requestSum = new AtomicInteger(0);
        } else {
            requestSum = new AtomicInteger(defReqSum);
        }
        successKey = LocalStorage.getInstance().getString("__sucessMd_yf");
        if (StringUtils.isBlank(successKey)) {
            successKey = "UNKNOWN";
        }
        cacheKey = LocalStorage.getInstance().getString("__cacheMd_yf");
        if (StringUtils.isBlank(cacheKey)) {
            cacheKey = "UNKNOWN";
        }
        // Registering the loaded cacheKey makes a payload left pending by a previous run count its
        // retries in requestSum, like a freshly built one.
        sendTimes.put(cacheKey, TimeSync.getInstance().getCurrentTime() / 1000);
    }

    /**
     * @param eventPro 过滤字段及其过滤值
     * @param eventProperties 事件属性
     * @return 是否不被打点
     */
    private boolean isFiltered(Map eventPro, JSONObject eventProperties) {
        // Keeps only properties whose value is non-null and not an empty string, so dropped values
        // look up as null below.
        HashMap hashMap = new HashMap();
        Iterator iterator = eventProperties.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = null;
            try {
                value = eventProperties.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value != null && !value.equals("")) {
                hashMap.put(key, value);
            }
        }
        // Each filter maps a property name to a list of blocked values, and the record is dropped
        // if its value is in the list. Example: filter {"channel": ["test"]} drops a record whose
        // channel is "test". An absent property looks up as null, so a list containing null also
        // drops records that lack it.
        for (Map.Entry entry : (Set<Map.Entry>) eventPro.entrySet()) {
            String filterKey = (String) entry.getKey();
            if (((List) entry.getValue()).contains(hashMap.get(filterKey))) {
                Logger.debug("不进行打点 当前含过滤字段 key:" + filterKey + " value:" + hashMap.get(filterKey));
                return true;
            }
        }
        return false;
    }

    /**
     * @param eventData 待保存的记录
     */
    private void saveData(DataRecord eventData) {
        try {
            // Saving runs off the caller's thread; a rejected task is logged and its record is
            // lost.
            executor.execute(new SaveDataTask(eventData));
        } catch (Exception ex) {
            Logger.error("Save data threadPoolExecutor execute failed exception: " + ex.getMessage());
        }
    }

    /**
     * 保存数据的异步任务
     */
    private class SaveDataTask implements Runnable {
        private DataRecord dataRecord;

        public SaveDataTask(DataRecord dataRecord) {
            this.dataRecord = dataRecord;
        }

        @Override
        public void run() {
            try {
                JSONObject jsonObject = JsonBuilder.toJson(dataRecord);
                // Filters come from the profile of the record's own appId and are checked on the
                // same JSON that gets stored.
                if (isFiltered(AppProfile.get(dataRecord.appId).eventFilters, jsonObject)) {
                    return;
                }
                eventCache.saveRecord(dataRecord.type, jsonObject);
                // Each saved record may start a size-based upload.
                submitCheckSend();
            } catch (Exception ex) {
                Logger.error("Save data failed exception: " + ex.getMessage());
            }
        }
    }

    /**
     * 添加一条记录进行缓存
     * @param eventData 事件记录
     */
    public void saveEventData(DataRecord eventData) {
        // The type tells eventCache which kind of record it stores.
        eventData.type = "event";
        saveData(eventData);
    }

    /**
     * 添加一条用户记录进行缓存
     * @param userData 用户记录
     */
    public void saveUserData(DataRecord userData) {
        userData.type = "user";
        saveData(userData);
    }

    /**
     * 提交一次发送的异步任务
     * @param sendType 发送类型
     */
    public void triggerSend(int sendType) {
        // Skips queuing while an upload is in flight; sendDataOfType checks the flag again.
        if (!canSend) {
            return;
        }
        try {
            executor.execute(() -> sendDataSafely(sendType));
        } catch (Exception ex) {
            Logger.error("sendData threadPoolExecutor execute failed exception: " + ex.getMessage());
        }
    }

    /**
     * 发送任务包装
     * @param sendType 发送类型
     */
    private void sendDataSafely(int sendType) {
        // Catches exceptions here so they do not reach the pool thread.
        try {
            sendDataOfType(sendType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送数据
     * @param sendType 发送类型：1 定时 2 数量上限 3 暂停 4 flush
     */
    private synchronized void sendDataOfType(int sendType) {
        // The switch only logs which trigger called.
        switch (sendType) {
            case 1:
                Logger.debug("duplicate sendData type is time gap");
                break;
            case 2:
                Logger.debug("duplicate sendData type is limit");
                break;
            case 3:
                Logger.debug("duplicate sendData type is pause");
                break;
            case 4:
                Logger.debug("duplicate sendData type is flush");
                break;
            default:
                break;
        }
        // The method is synchronized, so the throttle and payload building are serialized between
        // timer and pool threads. Calls within 2000 ms of the last accepted one are dropped
        // whatever their type. E.g. a limit trigger 1500 ms after a timer send is ignored, and the
        // timer or the next save tries again later.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastSendTime < 2000) {
            Logger.debug(" two seconds dones't sendData type:" + sendType);
            return;
        }
        lastSendTime = currentTime;

        final boolean isNetworkAvailable = NetworkState.getInstance().isNetworkAvailable();
        final boolean isCalibrated = TimeSync.getInstance().isCalibrated();
        Logger.debug("send check v5 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSend: " + canSend);
        // Without network or a calibrated TimeSync the method returns and leaves canSend
        // untouched.
        if (isNetworkAvailable && isCalibrated) {
            String fid = AppProfile.get(SdkConfig.getInstance().appId).fid;
            // The app profile's fid must be set; the literal string "null" counts as unset.
            if (!StringUtils.isEmpty(fid) && !fid.equals("null")) {
                if (!canSend) {
                    return;
                }
                // Claimed under the lock; every path below that returns, fails or receives a
                // callback sets it back to true.
                canSend = false;
                // A payload left from a failed or interrupted attempt is resent unchanged before
                // any new events are taken, so its hash and counter stay the same.
                String eventData = LocalStorage.getInstance().getString("data_cache_yf");
                if (StringUtils.isBlank(eventData)) {
                    String eventDatas = eventCache.buildPayload();
                    if (StringUtils.isBlank(eventDatas)) {
                        Logger.debug("eventData and getEventDatas isBlank");
                        canSend = true;
                        return;
                    } else {
                        // The payload is prefixed with its hash and "#". That hash becomes
                        // cacheKey and is persisted, so a restart resumes the same payload.
                        final String eventCacheMd5 = HashUtil.md5(eventDatas);
                        eventData = eventCacheMd5 + "#" + eventDatas;

                        sendTimes.put(eventCacheMd5, TimeSync.getInstance().getCurrentTime() / 1000);
                        cacheKey = eventCacheMd5;
                        LocalStorage.getInstance().putString("__cacheMd_yf", cacheKey);
                    }
                }
                if (StringUtils.isBlank(eventData)) {
                    Logger.debug("eventData isBlan");
                    canSend = true;
                    return;
                }
                // Persisted before posting, so the payload survives a crash during the request.
                LocalStorage.getInstance().putString("data_cache_yf", eventData);
                final long utcSeconds = TimeSync.getInstance().getCurrentTime() / 1000;
                // Counts this attempt: a first attempt sends requestSum 1, and a second try of the
                // same payload sends 2.
                if (sendTimes.containsKey(cacheKey)) {
                    requestSum.incrementAndGet();
                    LocalStorage.getInstance().putInt("__requestsum_yf", requestSum.get());
                }
                // Shape is seconds#count::lastAcceptedHash::hash#events, e.g.
                // "1000#2::UNKNOWN::<hash>#<events>" for a second attempt with no earlier success.
                final String params = utcSeconds + "#" + requestSum + "::" + successKey + "::" + eventData;
                try {
                    HttpUtil.post(HttpUtil.getUrlForAppidCom("V5DATA", SdkConfig.getInstance().appId), null, params, false, new HttpUtil.Callback() {
                        @Override
                        public void onSuccess(HttpUtil.Response response) {
                            // Only statuses 200 to 300 inclusive count as delivered; other codes
                            // keep the pending payload for the next attempt.
                            if (response.statusCode < 200) {
                                Logger.debug("Test--" + "请求码小于200--send error:" + response.statusCode + ":" + response.body);
                            } else if (response.statusCode <= 300) {
                                LocalStorage.getInstance().remove("data_cache_yf");
                                // The delivered hash becomes the acknowledged key sent with later
                                // requests, and the pending payload, its key and the counter are
                                // cleared.
                                successKey = cacheKey;
                                LocalStorage.getInstance().putString("__sucessMd_yf", successKey);
                                LocalStorage.getInstance().remove("__cacheMd_yf");
                                sendTimes.remove(cacheKey);
                                requestSum = new AtomicInteger(0);
                                LocalStorage.getInstance().putInt("__requestsum_yf", requestSum.get());
                                Logger.debug("Test--" + "duplicate--onSuccess--sucessMd：" + successKey + " cacheMd：" + cacheKey + "\nparams：" + params);
                            } else if (response.statusCode > 300) {
                                Logger.debug("Test--" + "请求码大于300--send error:" + response.statusCode + ":" + response.body);
                            }
                            // Reset after every status so the next trigger can send.
                            canSend = true;
                        }

                        @Override
                        public void onFailure(HttpUtil.Response response) {
                            Logger.debug("Test--" + "duplicate--send error:" + response.statusCode + ":" + response.body);
                            canSend = true;
                        }
                    });
                } catch (Exception ex) {
                    Logger.error("send error:" + ex.getMessage());
                    canSend = true;
                }
            } else {
                Logger.debug("send check v5 fid is null");
            }
        }
    }

    /**
     * 发送v3的数据
     * @param context context
     */
    private void sendV3Data(final Context context) {
        // Legacy upload following the v5 pattern with its own flag and pending key "data_cache",
        // but without the throttle, fid check or counter.
        final boolean isNetworkAvailable = NetworkState.getInstance().isNetworkAvailable();
        final boolean isCalibrated = TimeSync.getInstance().isCalibrated();
        Logger.debug("Test--" + "DBV3--send check v3 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSendv3: " + canSendV3);
        if (isNetworkAvailable && isCalibrated) {
            if (!canSendV3) {
                return;
            }
            canSendV3 = false;
            String eventData = LocalStorage.getInstance().getString("data_cache");
            if (StringUtils.isBlank(eventData)) {
                V3DbHelper dbHelper = fallbackCache;
                if (dbHelper == null) {
                    return;
                }
                // 取v3缓存
                String eventDataV3 = dbHelper.getEventData();
                if (StringUtils.isBlank(eventDataV3)) {
                    // When the legacy store yields nothing, it is cleared through eventCache.
                    eventCache.clearV3Data(context);
                    canSendV3 = true;
                    return;
                } else {
                    // The payload is hash#events as in the v5 path, but the request prepends only
                    // the seconds.
                    eventData = HashUtil.md5(eventDataV3) + "#" + eventDataV3;
                }
            }
            if (StringUtils.isBlank(eventData)) {
                eventCache.clearV3Data(context);
                canSendV3 = true;
                return;
            }
            LocalStorage.getInstance().putString("data_cache", eventData);
            final long utcSeconds = TimeSync.getInstance().getCurrentTime() / 1000;
            final String params = utcSeconds + "#" + eventData;
            try {
                HttpUtil.post(HttpUtil.getUrlForAppidCom("V3DATA", SdkConfig.getInstance().appId), null, params, false, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(HttpUtil.Response response) {
                        // Any response that reaches onSuccess clears the pending payload, whatever
                        // its status code.
                        LocalStorage.getInstance().remove("data_cache");
                        Logger.debug("Test--DBV3--send success:" + params);
                        canSendV3 = true;
                    }

                    @Override
                    public void onFailure(HttpUtil.Response response) {
                        Logger.debug("Test--" + "DBV3--send error:" + response.statusCode + ":" + response.body);
                        canSendV3 = true;
                    }
                });
            } catch (Exception ex) {
                Logger.error("Test--" + "DBV3--send error:" + ex.getMessage());
                canSendV3 = true;
            }
        }
    }

    /**
     * 检测触发发送
     */
    private void submitCheckSend() {
        // Skips the size check while an upload is in flight.
        if (canSend) {
            try {
                executor.execute(this::checkAndSend);
            } catch (Exception ex) {
                Logger.error("checkSend threadPoolExecutor execute failed exception: " + ex.getMessage());
            }
        }
    }

    /**
     * 检测触发发送
     */
    private void checkAndSend() {
        // Uploads as type 2 once cached events reach SdkConfig.sendLimit; below that, the timer
        // handles sending.
        if (eventCache.getEventCount() >= SdkConfig.sendLimit) {
            try {
                sendDataOfType(2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 启动定时器
     */
    public void startTimer() {
        try {
            // Cancelling the old timer first keeps this method from leaving two periodic senders
            // running.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendDataOfType(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            timer = new Timer();
            // First send after 5000 ms, then every sendInterval seconds. A scheduling error, such
            // as a non-positive period, is swallowed and leaves no task running.
            timer.schedule(task, TIMER_DELAY, SdkConfig.sendInterval * 1000);
        } catch (Exception ex) {
        }
    }

    /**
     * 创建事件缓存
     */
    protected EventCache createEventCache(Context context) {
        // Protected so a subclass can substitute the cache that init stores.
        return EventCache.getInstance(context);
    }

    /**
     * 创建数据库缓存管理工具
     */
    protected V3DbHelper createDbHelper(Context context) {
        return V3DbHelper.getInstance(context);
    }

    /**
     * 初始化
     * @param context 应用上下文
     */
    public void init(Context context) {
        // Only the first call does anything; later calls with another context change nothing.
        if (!initialized) {
            initialized = true;
            initCacheState();
            eventCache = createEventCache(context);
            // The legacy loop starts only if a legacy database exists at init.
            if (eventCache.databaseExists(context)) {
                fallbackCache = createDbHelper(context);
                try {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The loop stops itself once that database no longer exists.
                            if (!eventCache.databaseExists(context)) {
                                Logger.debug("senddata v3 db file not find timer cancel");
                                if (timer != null) {
                                    timer.cancel();
                                }
                            } else {
                                try {
                                    sendV3Data(context);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, TIMER_DELAY, SdkConfig.sendInterval * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 是否初始化完成
     * @return true为初始化完成
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 清除过期的数据
     */
    public static void cleanExpiredData() {
        // A retention of 0 means unset and falls back to the default.
        long baseTime = SdkConfig.dataRetentionTime == 0L ? SdkConfig.defaultDataRetentionTime : SdkConfig.dataRetentionTime;
        // The threshold is in milliseconds: with now at 10,000,000 and retention at 3,600,000,
        // records older than 6,400,000 are deleted.
        long deleteThreshold = TimeSync.getInstance().getCurrentTime() - baseTime;
        Date date = new Date(deleteThreshold);
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss.SSS");
        Logger.debug("clean data befor time:" + df.format(date));
        // Uses eventCache, which is set only by init.
        eventCache.deleteOlderThan(deleteThreshold);
    }
}
