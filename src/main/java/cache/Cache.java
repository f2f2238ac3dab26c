/*
 * Declares a key-value store for string, long and boolean values, each read back by key with a
 * caller-supplied default.
 */
package cache;

public interface Cache {

    // 添加缓存
    void putString(String key,String value);

    // 获取
    long getLong(String key, long defaultValue);

    // 获取
    boolean getBoolean(String key, boolean defaultValue);

    // 获取
    String getString(String key, String defaultValue);

    // 添加缓存
    void putBoolean(String key,boolean value);

    // 添加缓存
    void putLong(String key,long value);

}
