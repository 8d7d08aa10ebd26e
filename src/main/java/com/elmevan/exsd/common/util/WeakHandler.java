/*
 * A Handler base that holds its target weakly and forwards each message to onMessage only while
 * the target is still alive. Subclasses must be top-level or static nested classes, so they hold
 * no hidden outer reference.
 */
package com.elmevan.exsd.common.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> ref;

    public WeakHandler(T object) {
        ref = new WeakReference<T>(object);
        // Runs in the constructor, so a rejected subclass fails as soon as it is created.
        checkNotInnerClass();
    }

    public abstract void onMessage(T referenced, android.os.Message msg);

    // Non-static nested subclasses would keep their outer instance alive.
    private void checkNotInnerClass() {
        final Class<? extends WeakHandler> klass = getClass();
        // A '$' in the name marks a nested, local or anonymous class, and any such class without
        // the static modifier is rejected.
        if (!Modifier.isStatic(klass.getModifiers()) && klass.getName().indexOf('$') > 0) {
            throw new RuntimeException("handler not static");
        }
    }

    @Override
    public final void handleMessage(android.os.Message msg) {
        // Messages that arrive after the target was collected are dropped.
        T referenced = ref.get();
        if (referenced != null) {
            onMessage(referenced, msg);
        }
    }

    @Override
    public final void dispatchMessage(android.os.Message msg) {
        super.dispatchMessage(msg);
    }

}
