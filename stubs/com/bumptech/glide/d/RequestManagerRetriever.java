package com.bumptech.glide.d;

import android.support.v4.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in (stubs/): the one retriever that gives each fragment manager its own
 * SupportRequestManagerFragment, which the other such fragments of that activity register with.
 * A manager with none gets one added under TAG; until that transaction runs, the same new
 * fragment is handed out.
 */
public class RequestManagerRetriever {
    static final String TAG = "com.bumptech.glide.d.n";

    private static final RequestManagerRetriever instance = new RequestManagerRetriever();

    private final Map<FragmentManager, SupportRequestManagerFragment> pending =
            new WeakHashMap<FragmentManager, SupportRequestManagerFragment>();

    public static RequestManagerRetriever get() {
        return instance;
    }

    SupportRequestManagerFragment getSupportRequestManagerFragment(FragmentManager fragmentManager) {
        SupportRequestManagerFragment fragment =
                (SupportRequestManagerFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            // Added by now, so no longer pending (the fragment holds its manager, the weak key).
            pending.remove(fragmentManager);
        } else {
            fragment = pending.get(fragmentManager);
            if (fragment == null) {
                fragment = new SupportRequestManagerFragment();
                pending.put(fragmentManager, fragment);
                // Glide also posts a main-thread message after this commit to drop the pending
                // entry; this stub drops it only on a later lookup.
                fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        }
        return fragment;
    }
}
