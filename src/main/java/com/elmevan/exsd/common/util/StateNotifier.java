/*
 * Process-wide broadcaster of string states. Listeners register once, and each notify call hands
 * them the sender and state synchronously on the caller's thread. Listeners are held weakly, so
 * one that nothing else references drops out.
 */
package com.elmevan.exsd.common.util;

public class StateNotifier {

    /**
     * Volatile with a double-checked lock, so only one instance is built even when threads race on
     * first use.
     */
    private static volatile StateNotifier instance;

    private WeakListenerList<StateListener> listeners = new WeakListenerList<>();

    public interface StateListener {
        void onChanged(Object sender, String state);
    }

    private StateNotifier() {
    }

    public static StateNotifier getInstance() {
        if (instance == null) {
            synchronized (StateNotifier.class) {
                if (instance == null) {
                    instance = new StateNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Adding the same listener twice keeps a single entry.
     */
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Visits run while the list's lock is held.
     */
    public void notifyListeners(final Object sender, final String state) {
        listeners.forEach(new WeakListenerList.ListenerVisitor<StateListener>() {
            @Override
            public void visit(StateListener listener) {
                if (listener != null) {
                    listener.onChanged(sender, state);
                }
            }
        });
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }
}
