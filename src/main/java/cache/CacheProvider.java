/*
 * Holds the process-wide Cache. init installs a StorageManager-backed CacheImpl; until then,
 * getInstance returns a new NoOpCache on each call without storing it.
 */
package cache;

import android.content.Context;

public abstract class CacheProvider {

    private static volatile Cache instance;

    public static Cache getInstance() {

        if (instance == null) {
            synchronized (CacheProvider.class) {
                if (instance == null) {
                    return new NoOpCache();
                }
                return instance;
            }
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        instance = new CacheImpl(context);
    }
}
