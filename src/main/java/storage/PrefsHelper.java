package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences that keep the remote config's last version and update time.
 */
public abstract class PrefsHelper {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("cconfig_sp", Context.MODE_PRIVATE);
    }
}
