/*
 * Cache handed out before CacheProvider.init. Writes are dropped, and reads return fixed values
 * whatever default the caller passes.
 */
package cache;

class NoOpCache implements Cache {

    @Override
    public void putString(String key, String value) {
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return 0;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Because this is false, a debug-flag read before init makes Experiment.isExpired and
        // createRequestBody take their non-debug paths.
        return false;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return "";
    }

    @Override
    public void putBoolean(String key, boolean value) {

    }

    @Override
    public void putLong(String key, long value) {
    }

}
