package com.bumptech.glide.d;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in (stubs/): the lifecycle that SupportRequestManagerFragment feeds, since Glide's own
 * fragment lifecycle is package-private. Start, stop and destroy are passed on to the
 * LifecycleListeners added to it, such as a RequestManager.
 */
public class ActivityFragmentLifecycle implements Lifecycle {
    private final Set<LifecycleListener> listeners = new HashSet<LifecycleListener>();

    @Override
    public void addListener(LifecycleListener listener) {
        // Unlike Glide's own lifecycle, which at once tells a new listener the current state, this
        // stub only stores it.
        listeners.add(listener);
    }

    void onStart() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onStart();
        }
    }

    void onStop() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onStop();
        }
    }

    void onDestroy() {
        for (LifecycleListener listener : new HashSet<LifecycleListener>(listeners)) {
            listener.onDestroy();
        }
    }
}
