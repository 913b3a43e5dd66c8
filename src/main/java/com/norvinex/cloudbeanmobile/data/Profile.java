/*
 * Roast profile model plus the static state the screens share. newCurrent replaces the roast being
 * recorded, and setAutoPlay makes isLoadFromProfile true. clearState drops auto-play and warm-up
 * but leaves the current roast in place. Ticks are appended under the key equal to the count so
 * far, so getProfileList returns them in the order they were added.
 */
package com.norvinex.cloudbeanmobile.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A named roast profile: its ticks in order, kept in a SparseArray keyed by position, as AppPrefs
 * stores it. The static state holds the roast being recorded, the saved profile picked for
 * auto-play and the warm-up profile.
 */
public class Profile {
    private static Profile current;
    private static Profile autoPlay;
    private static Profile warmUp;

    private String name;
    /**
     * Keys run 0..n-1 as long as only addProfile writes. SparseArray keeps its keys sorted, so
     * valueAt(i) follows that same order.
     */
    private SparseArray<Tick> ticks = new SparseArray<>();

    /**
     * @return the roast being recorded, null before the first
     */
    public static Profile getCurrent() {
        return current;
    }

    /**
     * Starts recording a new roast.
     * @return the new current profile
     */
    public static Profile newCurrent() {
        // The earlier roast is dropped, not kept anywhere here.
        current = new Profile();
        return current;
    }

    public static Profile getAutoPlay() {
        return autoPlay;
    }

    /**
     * Picks a saved profile to play; from then isLoadFromProfile() is true.
     */
    public static void setAutoPlay(Profile profile) {
        autoPlay = profile;
    }

    public static boolean isLoadFromProfile() {
        return autoPlay != null;
    }

    public static Profile getWarmUp() {
        return warmUp;
    }

    public static void setWarmUp(Profile profile) {
        warmUp = profile;
    }

    /**
     * No auto-play and no warm-up any more.
     */
    public static void clearState() {
        // The current roast is not cleared.
        autoPlay = null;
        warmUp = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Appends a tick.
     */
    public void addProfile(Tick tick) {
        // The key is the count before insertion, so the third tick gets key 2.
        ticks.put(ticks.size(), tick);
    }

    /**
     * @return the ticks in order; the items are this profile's own
     */
    public List<Tick> getProfileList() {
        // Returns a new list each call, so changing the list leaves the profile alone. The Tick
        // objects are shared, though, so setAutoBy on one does change the profile.
        List<Tick> list = new ArrayList<>(ticks.size());
        for (int i = 0; i < ticks.size(); i++) {
            list.add(ticks.valueAt(i));
        }
        return list;
    }
}
