/*
 * Posts an experiment request built by ExperimentRequest to the inland or global A/B endpoint,
 * chosen by RemoteConfig.inland at call time, and ends each answer in one listener call. A code-0
 * answer is merged into TestCacheManager and its updateTime is stored before onData receives the
 * merged experiments. HTTP failures and answers that cannot be handled both end in onStatus.
 */
package abtest;

import java.util.Map;

import org.json.JSONObject;

import common.HttpHelper;
import experiment.ErrorInfo;
import experiment.ExperimentRequest;
import cache.CacheProvider;
import remoteconfig.RemoteConfig;

/**
 * One request for the A/B experiments. The answer is {code, updateTime, experiments}: code 0 is
 * merged into the experiment cache, any other code (2001: nothing changed) goes to onStatus.
 */
class ConfigRequest {
    /**
     * The two %s slots are filled by ErrorDispatcher.report with the URL and with the status code
     * plus error text.
     */
    private static final ErrorInfo REQUEST_FAILED = new ErrorInfo(1001, "request %s failed: %s");

    void requestConfig(Map extraParams, JSONObject params, boolean forceRefresh, final ExperimentListener listener) {
        JSONObject body = new ExperimentRequest(extraParams, null, params).createRequestBody(forceRefresh);
        final String url = RemoteConfig.inland ? "https://abtest-inland.example/ab/v1/" : "https://abtest.example/ab/v1/";
        HttpHelper.post(url, null, body.toString(), false, new HttpHelper.HttpCallback() {
            @Override
            public void onSuccess(HttpHelper.HttpResponse response) {
                try {
                    // A body that is not JSON or lacks an int "code" throws here and goes to the
                    // catch below.
                    JSONObject answer = new JSONObject(response.body);
                    int code = answer.getInt("code");
                    if (code != 0) {
                        listener.onStatus(code, response.body);
                        return;
                    }
                    // The merge runs before onData, so the listener reads experiments that already
                    // include this answer.
                    TestCacheManager.getInstance().mergeConfig(response.body);
                    // Sent back as before_update_time by ExperimentRequest.
                    CacheProvider.getInstance().putLong("key_with_updateTime", answer.getLong("updateTime"));
                    listener.onData(TestCacheManager.getInstance().experiments);
                } catch (Exception e) {
                    // An exception here, such as a missing updateTime or a failed merge, is
                    // handled as a failed request: the message becomes the error text, so the
                    // listener gets code 1001 and is never thrown at.
                    response.error = e.getMessage();
                    onFailure(response);
                }
            }

            @Override
            public void onFailure(HttpHelper.HttpResponse response) {
                // The status code reported is the one of the HTTP response, even when the failure
                // was a parse error in a successful response.
                ErrorDispatcher.report(REQUEST_FAILED, url, response.statusCode + " " + response.error);
                listener.onStatus(REQUEST_FAILED.code, response.error);
            }
        });
    }
}
