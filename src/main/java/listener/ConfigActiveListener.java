package listener;

/**
 * RemoteConfig's callbacks: a new config was fetched and stored, and a stored config was
 * activated.
 */
public interface ConfigActiveListener {

    void onActiveComplete();

    void onFetchComplete();
}
