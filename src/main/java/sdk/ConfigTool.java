/*
 * Pushes remote configuration values to the game. setConfigNames supplies the key lists, and init
 * starts the remote-config client. Whichever of the two comes second triggers refreshConfigs,
 * which reads each key and sends "name#value" to the game on the "cloudCnf" channel. Values
 * activated later rerun the same refresh through the listener that init registers.
 */
package sdk;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.Logger;
import listener.ConfigActiveListener;
import listener.ConfigUpdateListener;
import remoteconfig.FeatureFlags;
import remoteconfig.RemoteConfig;

/**
 * 配置云控
 */
public class ConfigTool {
    private boolean initialized = false;
    private AppActivity activity;

    /**
     * These start empty, so a refresh before setConfigNames returns without loading anything.
     */
    private String[] baseKeys = new String[]{};
    private String[] mapKeys = new String[]{};
    private String[] mapCnfKeys = new String[]{};
    /**
     * 初始化key
     */
    public void setConfigNames(String data) {
        try {
            Log.i("=ConfigTool=","设置配置名称列表:"+data);
            // All three keys are read with getString before any array is stored, so a missing key
            // throws before the fields change. A value that is present but not an array can still
            // leave baseKeys replaced and the others unchanged.
            JSONObject jsonObject = new JSONObject(data);
            System.out.println("ConfigTool 准备sdk base: " + jsonObject.getString("base"));
            System.out.println("ConfigTool 准备sdk map: " + jsonObject.getString("map"));
            System.out.println("ConfigTool 准备sdk mapCnf: " + jsonObject.getString("mapCnf"));
            baseKeys = toStringArray(jsonObject.getJSONArray("base"));
            mapKeys = toStringArray(jsonObject.getJSONArray("map"));
            mapCnfKeys = toStringArray(jsonObject.getJSONArray("mapCnf"));

            System.out.println("ConfigTool22 准备sdk base: " + baseKeys);
            System.out.println("ConfigTool 22准备sdk map: " + mapKeys);
            System.out.println("ConfigTool2 准备sdk mapCnf: " + mapCnfKeys);

            // Before init, this returns at the initialized check, and init later loads with these
            // keys.
            refreshConfigs();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回传云控配置
     */
    private void reportConfig(String name, String cnf) {
        CocosJsbBridge.backFunc("cloudCnf", name + "#" + cnf);
    }

    /**
     * 配置云控项
     */
    private void loadConfigValue(String name) {
        // The "none" passed in, or an empty "{}" object, falls back to the plain value. A null
        // plain value means nothing is sent for this key.
        String cnf = (String) RemoteConfig.getInstance().getAbValue(name, "none");
        if (cnf == null || "none".equals(cnf) || "{}".equals(cnf)) {
            cnf = RemoteConfig.getInstance().getString(name);
            if (cnf == null) {
                Log.i("=ConfigTool=", "云控配置 失败:" + name);
                return;
            }
            Log.i("=ConfigTool=", "云控配置 存在:" + name + "   " + "value= " + cnf);
        } else {
            Log.i("=ConfigTool=", "云控配置 ab测试 存在:" + name + "   " + "value= " + cnf);
        }
//       通知下游
        reportConfig(name, cnf);
    }

    public ConfigTool(AppActivity app) {
        activity = app;
    }

    private static String[] toStringArray(JSONArray jsonArray) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }

    /**
     * 刷新游戏云控
     */
    private void refreshConfigs() {
        if (!initialized) {
            Log.e("=ConfigTool=", "还没有初始化");
            return;
        }
        Log.e("=ConfigTool=", "刷新游戏的云控参数");
        // An empty base list skips everything below, including the map, repay and fixed keys.
        if (baseKeys.length > 0) {
            for (int i = 0; i < baseKeys.length; i++) {
                loadConfigValue(baseKeys[i]);
            }
            // Every map key is joined to every mapCnf suffix: map ["lv"] with mapCnf ["_a","_b"]
            // loads "lv_a" and "lv_b".
            for (int i = 0; i < mapKeys.length; i++) {
                for (int j = 0; j < mapCnfKeys.length; j++) {
                    loadConfigValue(mapKeys[i] + mapCnfKeys[j]);
                }
            }
        } else
            return;

        // repay_1 through repay_50 are requested on every refresh; loadConfigValue skips keys that
        // have no value.
        for (int i = 1; i <= 50; i++) {
            loadConfigValue("repay_" + i);
        }
        loadConfigValue("first_pass");
        loadConfigValue("cheat");
    }


    public void init() {
        Log.i("=ConfigTool=", "初始化进入");
        Logger.setEnabled(true);// 是否打印日志
        //构造云控管理参数
        FeatureFlags flags = new FeatureFlags.Builder()
                .setEnabled(false)
                .build();
        //云控管理初始化
        RemoteConfig.getInstance().setFeatureFlags(flags);
        // 监听云控参数更新
        ConfigActiveListener listener=new ConfigActiveListener(){
            @Override
            public void onActiveComplete(){
                Log.i("=ConfigTool=","云控配置有更新 onActiveComplete = " );
                refreshConfigs();
            }
            @Override
            public void onFetchComplete() {
                Log.i("=ConfigTool=","手动激活成功onFetchComplete");
                RemoteConfig.getInstance().runUmRemoteConfig();
            }
        };
        RemoteConfig.getInstance().setListener(listener);

        // 开启配置变更监听
        RemoteConfig.getInstance().setAbTestEnabled(true);
        RemoteConfig.getInstance().setAbTestListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate() {
                // 配置变更时的回调
                Log.d("=ConfigTool=", ">>> 当前ab测试实验变量有更新");
            }
        });
        // RemoteConfig 初始化
        RemoteConfig.getInstance().init(activity);
        // initialized is set before the refresh so the call below is not turned away. If
        // setConfigNames ran earlier, its keys load now.
        initialized = true;

        refreshConfigs();
    }
}
