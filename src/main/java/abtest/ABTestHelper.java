/*
 * Fetches A/B test configuration with retries and a repeating refresh. init loads cached
 * experiments, sends a first request at once and starts a periodic timer. Each timer tick, and
 * each failed status, posts a RequestTask through the ThreadUtils handler. RequestCallback routes
 * a request's outcome back into the same helper: code 2001 resets the timer period, other codes
 * lower the retry count, and loaded data notifies the listener.
 */
package abtest;

import android.content.Context;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import common.DeviceInfo;
import listener.ConfigUpdateListener;
import util.LogUtils;
import logging.Logger;
import util.ThreadUtils;

public class ABTestHelper {

    private Context context;
    /**
     * Package-private so RequestCallback can notify it after a load; a null listener is only
     * logged.
     */
    ConfigUpdateListener listener;
    private Timer timer;


    // 发起alog请求（含重试逻辑）
    final void scheduleRequest(JSONObject params, int retryCount, boolean forceRefresh) {
        if (retryCount < 0) {
            return;
        }
        // Delay by count: 4 runs at once, 1 to 3 wait 20 seconds, and 0 waits 5 minutes. A chain
        // started at 4 that keeps failing makes five attempts, then reaches -1 and stops above.
        long millis = retryCount == 0 ? 300000L : (retryCount == 4 ? 0L : 20000L);
        Logger.debug("SampleABTestHelper 当前请求重试次数:" + retryCount + " 当前请求等待时间:" + (millis / 1000) + "秒");
        RequestTask requestTask = new RequestTask(this, params, forceRefresh, retryCount);
        ThreadUtils.getHandler().postDelayed(requestTask, millis);
    }

    // 开始倒计时
    final void startCountdown(final JSONObject params, long period) {
        // A new countdown replaces the running one, so a single periodic refresh runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Logger.debug("倒计时结束，重新请求AB测试参数");
                scheduleRequest(params, 4, true);
            }

        };
        // 未指定周期时默认4小时
        long delay = period == 0L ? 14400000L : period;
        Logger.debug("开始倒计时，循环定时请求时间" + delay);
        // Repeats with a fixed delay on the Timer's own thread: the first tick comes after delay
        // ms, then one every delay ms. Each tick starts a fresh chain at count 4 with forceRefresh
        // true.
        timer.schedule(task, delay, delay);
    }


    // SDK初始化入口
    public void init(Context context, ConfigUpdateListener listener) {
        this.context = context;
        this.listener = listener;
        // Cached experiments are loaded before any request is posted.
        TestCacheManager.getInstance().loadExperimentsFromDisk();
        try {
            JSONObject params = DeviceInfo.buildDeviceParams(context);
            // The first request runs at once without a forced refresh. It is posted even when
            // params is null, while the countdown below needs non-null params.
            scheduleRequest(params,4,false);
            if (params != null) {
                startCountdown(params,0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // 执行一次配置请求的任务
    class RequestTask implements Runnable {
        final ABTestHelper helper;
        final JSONObject params;
        final boolean forceRefresh;
        final int retryCount;

        RequestTask(ABTestHelper helper, JSONObject params, boolean forceRefresh, int retryCount) {
            this.helper = helper;
            this.params = params;
            this.forceRefresh = forceRefresh;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            Logger.debug("SampleABTestHelper 开始一个请求ab测试配置任务");
            // Each run builds a new ConfigRequest. The outcome arrives through RequestCallback,
            // which carries this task's params, flag and count into the next step.
            new ConfigRequest().requestConfig(null, params, forceRefresh, new RequestCallback(this));
        }

        class RequestCallback implements ExperimentListener {
            final RequestTask requestTask;

            RequestCallback(RequestTask requestTask) {
                this.requestTask = requestTask;
            }

            @Override
            public void onStatus(int code, String message) {
                // Code 2001 restarts the countdown with a 5-minute period. Any other code retries
                // with one fewer attempt left.
                if (code == 2001) {
                    requestTask.helper.startCountdown(requestTask.params, 300000L);
                } else {
                    Logger.debug("SampleABTestHelper code:" + code + "请求ABLog错误，重试" + message);
                    requestTask.helper.scheduleRequest(requestTask.params, requestTask.retryCount - 1, requestTask.forceRefresh);
                }
            }


            @Override
            public void onData(Object data) {
                // Expects the data to be a Map; onUpdate takes no arguments, so the map itself is
                // only logged.
                onConfigLoaded((Map) data);
            }

            public void onConfigLoaded(Map map) {
                Logger.debug("当前请求并更新完成的配置" + LogUtils.formatMap(map));
                if(requestTask.helper.listener != null){
                    requestTask.helper.listener.onUpdate();
                }else {
                    Logger.debug("当前请求配置更新监听为null");
                }
            }
        }
    }

}
