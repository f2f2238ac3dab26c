/*
 * Applies a stored remote configuration on a background run. It reads the response from
 * ConfigStore and accepts it only when its code is "0" and its data is non-empty. The data is
 * saved only after parseConfig reports success, and the outcome is then passed to
 * RemoteConfig.handleActivation.
 */
package remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import model.RemoteConfigResponse;
import store.ConfigStore;

import common.Logger;

public class RemoteConfigTask implements Runnable {

    private Context context;

    public RemoteConfigTask(Context ctx) {
        this.context = ctx;
    }

    /**
     * A null config or any thrown exception is logged and yields false, as do a non-"0" code and
     * empty data.
     */
    private boolean applyConfig() {
        try {
            RemoteConfigResponse config = ConfigStore.getInstance(this.context).getConfig();
            if (!"0".equals(config.code)) {
                return false;
            }
            String data = config.data;
            if (!TextUtils.isEmpty(data)) {
                boolean applied = ConfigStore.getInstance(this.context).parseConfig(data);
                if (applied) {
                    ConfigStore.getInstance(this.context).saveConfig(data);
                }
                return applied;
            }
        } catch (Exception e) {
            Logger.debug("YFRemoteConfigException " + e.getMessage());
        }
        return false;
    }

    @Override
    public void run() {
        // Exceptions, including any thrown by handleActivation, are ignored so the runnable never
        // fails its executor thread.
        try {
            boolean result = applyConfig();
            Logger.debug("YFRemoteConfigactivity data status:" + result);
            RemoteConfig.getInstance().handleActivation(3, result);
        } catch (Exception ignored) {
        }
    }
}
