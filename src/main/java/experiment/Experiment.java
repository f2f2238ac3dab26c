/*
 * Holds one experiment's settings and named variables, and answers two questions from them:
 * whether the experiment has expired, and what typed value a variable has. Expiry reads the debug
 * flag through CacheProvider, so debug mode takes effect only once the cache is initialised.
 */
package experiment;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheProvider;
import logging.Logger;

/*
* 实验数据类
*
*  路径path,实验开关experimentSwitch,过期时间experimentTime,
*  实验是否存在experimentExist,实验更新版本experimentVersion,实验内信息variables
*
* */
public class Experiment {


    public String path;
    public int experimentSwitch;
    /**
     * Compared against the current time in seconds, so this is a seconds timestamp.
     */
    public long expireTime;
    public int exist;
    public long version;
    /**
     * Maps each variable key to its Variable; it must be non-null before getVariable is called.
     */
    public Map variables;


    public Experiment(){
    }

    public boolean isExpired() {
        String message;
        if (CacheProvider.getInstance().getBoolean("key_with_isdebug", false)) {
            message = "checkExperimentTime 当前是测试模式,默认实验进行中";
        } else if (expireTime < System.currentTimeMillis() / 1000) {
            Logger.debug("checkExperimentTime 实验过期时间小于当前时间，实验过期");
            return true;
        } else {
            message = "checkExperimentTime 实验过期时间大于当前时间，实验进行中";
        }
        Logger.debug(message);
        return false;
    }

    // 获得某个变量值
    public Variable getVariable(final String key) {
        return (Variable) variables.get(key);
    }

    public Object getVariableValue(String key, Object defaultValue) {
        Variable var = getVariable(key);
        // A missing variable, or one without a type, yields null rather than defaultValue.
        if (var == null || TextUtils.isEmpty(var.type)) {
            Logger.debug("SAB.ExperimentgetExperimentVariable is null");
            return null;
        }
        Object result = null;
        try {
            // defaultValue only selects the parse type and is never returned. For example, an
            // Integer 0 with value "42" gives 42, while value "abc" throws NumberFormatException,
            // which is caught below and yields null.
            if(defaultValue == null) {
                //未指定默认值时返回String类型
                return String.valueOf(var.value);

            } else if (defaultValue instanceof Integer) {
                result = Integer.parseInt(var.value);
            } else if (defaultValue instanceof Long) {
                result = Long.parseLong(var.value);
            } else if (defaultValue instanceof Double) {
                result = Double.parseDouble(var.value);
            } else if (defaultValue instanceof Boolean) {
                // This never throws: any text other than "true" (ignoring case), such as "yes",
                // gives false.
                result = Boolean.parseBoolean(var.value);
            } else if (defaultValue instanceof String) {
                result = String.valueOf(var.value);
            } else if (defaultValue instanceof JSONObject) {

                try {
                    result = new JSONObject(var.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("getExperimentVariable JSONObject catch error " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("SAB.ExperimentgetExperimentVariable is error" + e.getMessage());
        }
        // Null when parsing failed or when the default's type matched no branch, as with a Float
        // default.
        return result;
    }

    @Override
    public String toString() {
        return "Experiment{" +
                "path='" + path  +
                "', experimentSwitch=" + experimentSwitch +
                ", experimentTime=" + expireTime +
                ", experimentExist=" + exist +
                ", experimentVersion=" + version +
                ", variables=" + variables +
                '}';
    }

    // 变量值
    public static class Variable {
        public String key;
        public String value;
        /**
         * Only checked for emptiness; the requested default, not this field, picks the parse.
         */
        public String type;

        @Override
        public String toString() {
            return "Variable{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }


}
