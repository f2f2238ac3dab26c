/*
 * Keeps the experiment configuration in two places: a persistent string store under one key, and
 * an in-memory map that answers parameter lookups. loadCache parses a config object whose
 * experiments value is an array and swaps the result into the shared experiments map, keyed by
 * parameter key. updateCache also writes the raw string back to the store. mergeConfig parses both
 * the stored config and a new one into maps keyed by experiment path, merges them, serializes the
 * result with mapToJson and hands it to updateCache. Lookups through getExperimentValue find
 * nothing until loadCache, directly or through loadExperimentsFromDisk, updateCache or
 * mergeConfig, has filled the map.
 */
package abtest;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheProvider;
import app.util.StringUtils;
import experiment.Experiment;
import util.LogUtils;
import logging.Logger;

public class TestCacheManager {

    private JSONArray experimentArray = null;
    /**
     * Live lookup map read by getExperimentValue: each parameter key maps to the Experiment that
     * declares it, so several keys can share one Experiment. Within this class only loadCache
     * changes it, by clearing it and copying in a freshly parsed map.
     */
    public ConcurrentHashMap experiments = new ConcurrentHashMap();

    /**
     * The JVM initializes the holder class, and so builds the instance, exactly once on the first
     * call, even when first calls race; the holder is abstract so it is never instantiated.
     */
    public static TestCacheManager getInstance() {
        return TestCacheManager.SingletonHolder.instance;
    }

    private abstract static class SingletonHolder {

        private static final TestCacheManager instance = new TestCacheManager();
    }

    private TestCacheManager() {
    }


    /**
     * The argument is a parameter key, because that is how the experiments map is keyed; null is
     * rejected here since ConcurrentHashMap throws on a null key.
     */
    private Experiment getExperiment(String path) {
        if (null != path && experiments.containsKey(path)) {
            return (Experiment) experiments.get(path);
        } else {
            return null;
        }
    }


    /**
     * Fills the given map, not the field, from an array of experiment objects with short keys
     * path, s, e, v, t and p, where each p element holds t, k and v. Example: {path:"home", s:2,
     * e:1, p:[{k:"color"},{k:"size"}]} adds color and size, both pointing to that one Experiment;
     * with s:1 or e:0 neither is added. An exception is logged and leaves the entries added so
     * far.
     */
    private void parseCache(String experimentsArrayString, ConcurrentHashMap experiments) {
        try {
            JSONArray jsonArray = new JSONArray(experimentsArrayString);
            if (jsonArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (null == jsonObject) {
                    continue;
                }
                Experiment experiment = new Experiment();
                experiment.path = jsonObject.optString("path");
                if (TextUtils.isEmpty(experiment.path)) {
                    return;
                }
                experiment.experimentSwitch = jsonObject.optInt("s");
                experiment.exist = jsonObject.optInt("e");
                experiment.version = jsonObject.optLong("v");
                experiment.expireTime = jsonObject.optLong("t");
                JSONArray paramArray = jsonObject.optJSONArray("p");
                // An experiment without parameters is never added, since only its parameter keys
                // could index it.
                if (null == paramArray || paramArray.length() <= 0) {
                    Logger.info("当前对应的实验的参数列表为空");
                    continue;
                }
                Map variableMap = new HashMap();
                for (int j = 0; j < paramArray.length(); j++) {
                    JSONObject variableJsonObject = paramArray.optJSONObject(j);
                    Experiment.Variable variable = new Experiment.Variable();
                    variable.type = variableJsonObject.optString("t");
                    variable.key = variableJsonObject.optString("k");
                    variable.value = variableJsonObject.optString("v");
                    // map赋值
                    variableMap.put(variable.key, variable);
                    // The first experiment to claim a key keeps it; a later experiment declaring
                    // the same key is not stored under it.
                    if (!experiments.containsKey(variable.key)) {
                        if (experiment.experimentSwitch == 2 && experiment.exist == 1) {
                            Logger.info("当前参数key不存在，直接添加到缓存map:" + variable.key);
                            // The experiment is stored before its variables map is attached below;
                            // the map holds the same object, so the variables are visible once
                            // this loop ends.
                            experiments.put(variable.key, experiment);
                        } else {
                            Logger.info("当前实验未开启，或者未命中，不取key值" + variable.key);
                        }
                    } else {
                        Logger.info("当前参数key存在，不继续添加" + variable.key);
                    }
                }
                experiment.variables = variableMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("YFABTestCacheManager parseCache error " + e.getMessage());
        }
    }

    /**
     * Finds the Experiment registered under the parameter key, checks it is not expired, and
     * returns whatever its getVariableValue yields for the given type. An empty key, an unknown
     * key or an expired experiment each give null with their own log line; a null from
     * getVariableValue is returned without the success log.
     */
    public Object getExperimentValue(String path, Object type) {
        String message = null;
        if (TextUtils.isEmpty(path)) {
            message = "YFABTestCacheManager" + String.format("experiment param name：%s，试验参数名不正确，试验参数名必须为非空字符串！", path);
        } else {
            if (type != null) {
                Logger.info("YFABTestCacheManagergetExperimentVariableValue param name: " + path + " , type: " + type.getClass());
            }
            Experiment experiment = getExperiment(path);
            if (null != experiment) {
                if (!experiment.isExpired()) {
                    Object value = experiment.getVariableValue(path, type);
                    if (null != value) {
                        Logger.info("YFABTestCacheManagergetExperimentValue success and type: " + value.getClass() + " ,value: " + value.toString());
                    }
                    return value;
                } else {
                    message = "YFABTestCacheManagergetExperimentValue checkExperimentTime 实验过期 return null";
                }
            } else {
                message = "YFABTestCacheManagergetExperimentValue return null 实验不存在";
            }
        }
        Logger.info(message);
        return null;
    }

    /**
     * Builds a new active map from configStr, swaps it into the experiments field and returns it.
     * An empty string or an empty experiments value clears the field and returns an empty map; if
     * the outer object fails to parse, the empty map still replaces the field, so the field ends
     * up cleared.
     */
    public ConcurrentHashMap loadCache(String configStr) {
        ConcurrentHashMap experimentsMap = new ConcurrentHashMap();
        if (TextUtils.isEmpty(configStr)) {
            experiments.clear();
            return experimentsMap;
        }
        try {
            JSONObject jsonObject = new JSONObject(configStr);
            String experimentsArrayString = jsonObject.optString("experiments");
            if (!TextUtils.isEmpty(experimentsArrayString)) {
                parseCache(experimentsArrayString, experimentsMap);
            } else {
                experiments.clear();
                return experimentsMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("YFABTestCacheManager获取缓存中的配置 parseCache is error" + e.getMessage());
        }
        Logger.info("当前初始化本地配置缓存" + LogUtils.formatMap(experimentsMap));
        // Clearing before copying keeps keys absent from the new config from lingering.
        experiments.clear();
        experiments.putAll(experimentsMap);
        return experimentsMap;
    }


    /**
     * Reads the stored config and returns one summary per experiment, renaming t, v and e to time,
     * version and exist and dropping switch and parameters. Example:
     * {"path":"a","s":2,"t":100,"v":3,"e":1} becomes
     * {"path":"a","time":100,"version":3,"exist":1}. Returns null when the stored string, its
     * experiments value or the array is empty; a parse error returns the summaries built so far.
     */
    public JSONArray getHistoryFromDiskCache() {
        String experimentsFromDisk = CacheProvider.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.info("YFABTestCacheManagergetHistorytestFromDiskCache | experiments:\n" + LogUtils.formatJson(experimentsFromDisk));

        if (TextUtils.isEmpty(experimentsFromDisk)) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject experimentsJSONObject = new JSONObject(experimentsFromDisk);
            String experiments = experimentsJSONObject.optString("experiments");
            if (TextUtils.isEmpty(experiments)) {
                return null;
            }
            JSONArray rawTestArray = new JSONArray(experiments);
            if (rawTestArray.length() <= 0) {
                return null;
            }
            for (int i = 0; i < rawTestArray.length(); i++) {
                JSONObject testObject = rawTestArray.optJSONObject(i);
                JSONObject newTestObject = new JSONObject();
                if (null != testObject) {
                    newTestObject.put("path", testObject.optString("path"));
                    newTestObject.put("time", testObject.optLong("t"));
                    newTestObject.put("version", testObject.optLong("v"));
                    newTestObject.put("exist", testObject.optInt("e"));
                    jsonArray.put(newTestObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("YFABTestCacheManager getHistorytestFromDiskCache error " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Parses a config into a map keyed by experiment path, unlike parseCache, which keys by
     * parameter. Every experiment is kept whatever its switch, exist or expiry, and one without
     * parameters keeps null variables. Empty input returns null, which mergeExperiments treats as
     * no old config; a JSONException is caught and the entries parsed so far are returned.
     */
    public ConcurrentHashMap jsonArrayToMap(String cache) {
        if (StringUtils.isEmpty(cache)) {
            Logger.info("jsonArrayToMap 当前需要转成map的json为空直接返回");
            return null;
        }

        ConcurrentHashMap experimentsMap = new ConcurrentHashMap();
        try {
            JSONObject experimentsJSONObject = new JSONObject(cache);


            String experiments = experimentsJSONObject.optString("experiments");
            JSONArray rawTestArray = new JSONArray(experiments);
            if (rawTestArray.length() > 0) {
                for (int i = 0; i < rawTestArray.length(); i++) {
                    JSONObject jsonObject = rawTestArray.optJSONObject(i);
                    if (null == jsonObject) {
                        continue;
                    }

                    Experiment experiment = new Experiment();
                    experiment.path = jsonObject.optString("path");
                    if (TextUtils.isEmpty(experiment.path)) {
                        break;
                    }
                    experiment.experimentSwitch = jsonObject.optInt("s");
                    experiment.exist = jsonObject.optInt("e");
                    experiment.version = jsonObject.optLong("v");
                    experiment.expireTime = jsonObject.optLong("t");
                    JSONArray paramArray = jsonObject.optJSONArray("p");
                    if (null != paramArray && paramArray.length() > 0) {
                        Map variableMap = new HashMap();
                        for (int j = 0; j < paramArray.length(); j++) {
                            JSONObject variableJsonObject = paramArray.optJSONObject(j);
                            Experiment.Variable variable = new Experiment.Variable();
                            variable.type = variableJsonObject.optString("t");
                            variable.key = variableJsonObject.optString("k");
                            variable.value = variableJsonObject.optString("v");
                            // map赋值
                            variableMap.put(variable.key, variable);
                        }
                        experiment.variables = variableMap;
                    }
                    experimentsMap.put(experiment.path, experiment);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("jsonArrayToMap" + e.getMessage());
        }
        Logger.info("YFABTestCacheManager当前数组转成map:\n" + LogUtils.formatMap(experimentsMap));
        return experimentsMap;
    }

    /**
     * Memory is reloaded before the same string is persisted; the returned map is the
     * parameter-keyed one loadCache built.
     */
    public ConcurrentHashMap updateCache(String configStr) {
        ConcurrentHashMap experimentsMap = loadCache(configStr);
        saveExperiments(configStr);
        return experimentsMap;
    }

    /**
     * 从磁盘缓存中获取AB Test 的实验数据
     */
    public void loadExperimentsFromDisk() {
        // With nothing stored, the empty default makes loadCache clear the in-memory map.
        String experimentsFromDisk =
                CacheProvider.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.info("YFABTestCacheManagerloadExperimentsFromDiskCache | experiments:\n" + LogUtils.formatJson(experimentsFromDisk));
        loadCache(experimentsFromDisk);
    }

    /**
     * Serializes a path-keyed map into the object with an experiments array that loadCache and
     * jsonArrayToMap read. A p array is always written, empty when there are no variables, so such
     * an experiment is later left out by parseCache. A null map gives null; an exception mid-loop
     * keeps the experiments serialized so far.
     */
    public String mapToJson(ConcurrentHashMap experimentsMap) {
        if (null == experimentsMap) {
            Logger.info("当前需要转成json的map为null");
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            Iterator iter = experimentsMap.entrySet().iterator();
            // 接着就是通过迭代器来循环往复的拿数据了
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // 因为之前保存键值对的时候，我们的值是某个类，所以我们在这里获取的时候也要用这个类型去接收！
                Experiment experiment = (Experiment) entry.getValue();
                Logger.info("当前获取到的实验" + entry.getKey());
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("s", experiment.experimentSwitch);
                jsonObject.putOpt("t", experiment.expireTime);
                jsonObject.putOpt("v", experiment.version);
                jsonObject.putOpt("e", experiment.exist);
                jsonObject.putOpt("path", experiment.path);
                JSONArray variableArray = new JSONArray();
                Map variableMap = experiment.variables;
                if (null != variableMap && variableMap.size() > 0) {
                    Iterator variableIter = experiment.variables.entrySet().iterator();
                    while (variableIter.hasNext()) {
                        Map.Entry variableEntry = (Map.Entry) variableIter.next();
                        Experiment.Variable variable = (Experiment.Variable) variableEntry.getValue();
                        Logger.info("当前获取到的参数名" + variableEntry.getKey());
                        JSONObject variableObject = new JSONObject();
                        variableObject.putOpt("k", variable.key);
                        variableObject.putOpt("v", variable.value);
                        variableObject.putOpt("t", variable.type);
                        variableArray.put(variableObject);
                    }
                }
                jsonObject.putOpt("p", variableArray);
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("YFABTestCacheManager mapToJsonArray error " + e.getMessage());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("experiments", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.info("YFABTestCacheManager当前合并后的map转成的json配置:\n" + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Old and new configs are merged with old variable values winning, then applied through
     * updateCache, which reloads memory and overwrites the store. With nothing stored, the old map
     * is null and the new config passes through unchanged. configStr must be non-null, since it is
     * dereferenced for logging.
     */
    public ConcurrentHashMap mergeConfig(String configStr) {
        Logger.info("YFABTestCacheManager 开始进行新老配置合并,新配置：\n" + configStr.toString());
        String oldConfigStr = CacheProvider.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.info("YFABTestCacheManager 开始进行新老配置合并,旧配置：" + oldConfigStr.toString());

        //新配置转成map
        ConcurrentHashMap newConfig = jsonArrayToMap(configStr);
        //老配置转成map
        ConcurrentHashMap oldConfig = jsonArrayToMap(oldConfigStr);
        //合并新老配置成一个map
        ConcurrentHashMap maps = mergeExperiments(newConfig, oldConfig);
        //把map转成对应的json
        String configStrMerge = mapToJson(maps);
        //把合并后的json更新到缓存中
        return updateCache(configStrMerge);
    }


    /**
     * Folds newConfig into oldConfig in place and returns oldConfig, or returns newConfig when
     * there is no old map. Expired old experiments are dropped first. Each new experiment then
     * either overwrites expiry, exist, version and switch on the old one with the same path, or is
     * added whole; new experiments are not checked for expiry.
     */
    public ConcurrentHashMap mergeExperiments(ConcurrentHashMap newConfig, ConcurrentHashMap oldConfig) {
        if (null == oldConfig) {
            Logger.info("mergeExperiments 当前本地缓存为空，直接返回新配置" + LogUtils.formatMap(newConfig));
            return newConfig;
        }
        // Removing from the map during this loop does not throw, because ConcurrentHashMap
        // iterators are weakly consistent.
        Iterator oldExperimentsIter = oldConfig.entrySet().iterator();
        while (oldExperimentsIter.hasNext()) {
            Map.Entry oldEntry = (Map.Entry) oldExperimentsIter.next();
            Experiment oldExperiment = (Experiment) oldEntry.getValue();
            if (oldExperiment.isExpired()) {
                Logger.info("mergeExperiments 实验过期，移除实验:" + oldExperiment.path);
                oldConfig.remove(oldEntry.getKey());
            }
        }
        // An empty new config leaves the old experiments, less the expired ones.
        Iterator iter = newConfig == null ? Collections.emptyIterator() : newConfig.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Experiment newExperiment = (Experiment) entry.getValue();
            if (oldConfig.containsKey(newExperiment.path)) {
                Experiment oldExperiment = (Experiment) oldConfig.get(newExperiment.path);
                oldExperiment.expireTime = newExperiment.expireTime;
                oldExperiment.exist = newExperiment.exist;
                oldExperiment.version = newExperiment.version;
                oldExperiment.experimentSwitch = newExperiment.experimentSwitch;
                Map newExperimentMap = newExperiment.variables;
                // A new experiment without variables still updates the fields set above but leaves
                // the old variables untouched.
                if (null == newExperimentMap || newExperimentMap.size() == 0) {
                    continue;
                }
                if (null == oldExperiment.variables) {
                    oldExperiment.variables = new HashMap();
                }
                Iterator experimentIter = newExperiment.variables.entrySet().iterator();
                while (experimentIter.hasNext()) {
                    Map.Entry node = (Map.Entry) experimentIter.next();
                    // Old values win: a key is copied only when the old experiment lacks it. For
                    // example, old {a:1} and new {a:2, b:3} give {a:1, b:3}.
                    if (!oldExperiment.variables.containsKey(node.getKey())) {
                        oldExperiment.variables.put(node.getKey(), node.getValue());
                    }
                }
            } else {
                oldConfig.put(newExperiment.path, newExperiment);
            }
        }
        Logger.info("YFABTestCacheManager 合并后的配置" + LogUtils.formatMap(oldConfig));
        return oldConfig;
    }

    /**
     * Overwrites the value under the key that loadExperimentsFromDisk, getHistoryFromDiskCache and
     * mergeConfig read.
     */
    public void saveExperiments(final String testString) {
        Logger.info("YFABTestCacheManager更新试验数据成功:\n" + testString);
        CacheProvider.getInstance().putString("key_experiment_with_distinct_id", testString);
    }

}
