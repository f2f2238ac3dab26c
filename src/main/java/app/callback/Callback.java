package app.callback;

/**
 * <pre>
 *     desc   :类型传递回调
 * </pre>
 */
public interface Callback {

    /**
     * Implementations receive a data string here; onClear carries no data.
     */
    void onNotify(String data);

    void onClear();
}
