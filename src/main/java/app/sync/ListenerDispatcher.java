package app.sync;

import listener.ConfigUpdateListener;

/**
 * Hands a config-change notice to one listener filed with ConfigChangeNotifier.
 */
abstract class ListenerDispatcher {

    static void dispatch(Object listener) {
        ((ConfigUpdateListener) listener).onUpdate();
    }
}
