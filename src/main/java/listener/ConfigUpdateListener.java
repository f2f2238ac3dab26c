package listener;

/**
 * Called when A/B test values or the app's config have changed.
 */
public interface ConfigUpdateListener {

    void onUpdate();
}
