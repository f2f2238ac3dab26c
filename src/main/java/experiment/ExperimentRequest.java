/*
 * Builds the JSON body for an experiment config request from the cached history, the last update
 * time, the remote config version and caller-supplied parameters. Values are read from
 * CacheProvider and TestCacheManager at call time, so each body reflects the current cache.
 */
package experiment;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import abtest.TestCacheManager;
import cache.CacheProvider;
import remoteconfig.RemoteConfig;
import util.LogUtils;
import logging.Logger;

public class ExperimentRequest {
    private JSONObject experimentParams;
    private Map extraParams;
    private String name;


    public ExperimentRequest(Map extraParams, String name, JSONObject experimentParams) {
        this.extraParams = extraParams;
        this.experimentParams = experimentParams;
        this.name = name;
    }

    public JSONObject createRequestBody(boolean forceRefresh) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = TestCacheManager.getInstance().getHistoryFromDiskCache();
            // 不是debug状态
            if (!CacheProvider.getInstance().getBoolean("key_with_isdebug", false)) {
                Logger.debug("当前不是测试模式，需要添加上次实验参数");
                if (jsonArray != null) {
                    jsonObject.put("history_test", jsonArray);
                }
            }
            long updateTime = CacheProvider.getInstance().getLong("key_with_updateTime", 0L);
            // Zero is the default read above, so this field is sent only after an update time has
            // been saved.
            if (updateTime > 0) {
                jsonObject.put("before_update_time", updateTime);
            }
            jsonObject.put("config_version", RemoteConfig.getVersion());

            // Copied last, so a caller key such as config_version replaces the value set above;
            // empty keys are skipped.
            if (experimentParams != null) {
                Iterator<String> iterator = experimentParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!TextUtils.isEmpty(key)) {
                        jsonObject.put(key, experimentParams.opt(key));
                    }

                }
            }
            Logger.debug("ExperimentRequestgetRequestParams | request:\n" + LogUtils.formatJson(jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ExperimentRequest createRequestBody " + e.getMessage());
        }
        return jsonObject;
    }


}
