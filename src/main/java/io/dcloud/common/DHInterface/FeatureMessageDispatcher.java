package io.dcloud.common.DHInterface;

import java.util.ArrayList;

/**
 * Messages between the runtime and features: a listener hears the messages of its flag.
 */
public class FeatureMessageDispatcher {

    /**
     * Order of registration is the order of delivery. A listener added twice hears each message
     * twice, and one unregister removes only one of the two entries.
     */
    private static final ArrayList<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

    public static synchronized void registerListener(StrongMessageListener listener) {
        sListeners.add(listener);
    }

    public static synchronized void unregisterListener(StrongMessageListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Runs on the caller's thread and outside the lock, so a listener may register or unregister
     * without deadlocking. One that unregisters during the loop still hears this message, because
     * the loop uses the copy.
     */
    public static void dispatchMessage(String flag, Object msg) {
        ArrayList<StrongMessageListener> listeners;
        synchronized (FeatureMessageDispatcher.class) {
            // a copy, because listeners may unregister themselves while they hear the message
            listeners = new ArrayList<StrongMessageListener>(sListeners);
        }
        for (StrongMessageListener l : listeners) {
            // Each listener's flag must not be null, because equals is called on it.
            if (l.flag.equals(flag)) {
                l.onReceiver(msg);
            }
        }
    }

    public static abstract class StrongMessageListener {
        private final String flag;

        public StrongMessageListener(String flag) {
            this.flag = flag;
        }

        public abstract void onReceiver(Object msg);
    }
}
