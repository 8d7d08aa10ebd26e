/*
 * A set of weakly held listeners shared across threads. add skips duplicates and purges references
 * the collector has cleared, forEach visits live listeners and prunes dead ones, and remove drops
 * a listener by identity. All three do their work under the list's own lock.
 */
package com.elmevan.exsd.common.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WeakListenerList<T> {

    /**
     * Every reference made by add is registered with this queue, so the collector enqueues it once
     * its listener is gone.
     */
    private ReferenceQueue<T> queue = new ReferenceQueue<>();

    /**
     * Its weakly consistent iterators allow removal during iteration without
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<WeakReference<T>> refs = new ConcurrentLinkedQueue<>();

    public interface ListenerVisitor<T> {
        void visit(T listener);
    }

    /**
     * The visitor runs while the lock is held. Because the lock is reentrant, a visitor may call
     * add or remove on this list from the same thread.
     */
    public void forEach(ListenerVisitor<T> visitor) {
        synchronized (this) {
            Iterator<WeakReference<T>> iterator = refs.iterator();
            while (iterator.hasNext()) {
                WeakReference<T> ref = iterator.next();
                T listener = ref.get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    visitor.visit(listener);
                }
            }
        }
    }

    public void add(T listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            // Drop references whose listeners were already collected.
            Reference<? extends T> polledRef = null;
            // Queued references are removed by identity before the duplicate scan.
            while ((polledRef = queue.poll()) != null) {
                refs.remove(polledRef);
            }
            Iterator<WeakReference<T>> iterator = refs.iterator();
            while (iterator.hasNext()) {
                Reference<? extends T> ref = iterator.next();
                // Listeners are compared by identity, not equals, so two equal but distinct
                // listeners are both kept.
                if (ref.get() == listener) {
                    return;
                }
            }
            WeakReference<T> ref = new WeakReference<T>(listener, queue);
            refs.add(ref);
        }
    }

    public void remove(T listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            Iterator<WeakReference<T>> iterator = refs.iterator();
            while (iterator.hasNext()) {
                WeakReference<T> ref = iterator.next();
                T target = ref.get();
                // Stops at the first match, which is the only one because add rejects duplicates.
                if (target == listener) {
                    refs.remove(ref);
                    return;
                }
            }
        }
    }

}
