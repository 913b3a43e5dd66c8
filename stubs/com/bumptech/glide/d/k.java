package com.bumptech.glide.d;

import android.support.v4.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in (stubs/): the one retriever that gives each fragment manager its own n fragment, which
 * the other n fragments of that activity register with. A manager with none gets one added under
 * TAG; until that transaction runs, the same new fragment is handed out.
 */
public class k {
    static final String TAG = "com.bumptech.glide.d.n";

    private static final k instance = new k();

    private final Map<FragmentManager, n> pending = new WeakHashMap<FragmentManager, n>();

    public static k a() {
        return instance;
    }

    n a(FragmentManager fragmentManager) {
        n fragment = (n) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            // Added by now, so no longer pending (the fragment holds its manager, the weak key).
            pending.remove(fragmentManager);
        } else {
            fragment = pending.get(fragmentManager);
            if (fragment == null) {
                fragment = new n();
                pending.put(fragmentManager, fragment);
                fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        }
        return fragment;
    }
}
