package com.bumptech.glide.d;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in (stubs/): the lifecycle that the fragment n feeds, since Glide's own fragment lifecycle
 * is package-private. a(), b() and c() are start, stop and destroy, passed on to the
 * LifecycleListeners added to it, such as a RequestManager.
 */
public class a implements Lifecycle {
    private final Set<LifecycleListener> listeners = new HashSet<LifecycleListener>();

    @Override
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    void a() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onStart();
        }
    }

    void b() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onStop();
        }
    }

    void c() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onDestroy();
        }
    }
}
