/*
 * Ties request handling to the lifecycle of the activity that hosts this support fragment. When it
 * attaches, it asks RequestManagerRetriever for the root fragment of the activity's support
 * fragment manager and adds itself to that root's child set. When it detaches, it takes itself out
 * of that set again. The start, stop and destroy callbacks go to the ActivityFragmentLifecycle
 * given to the constructor, while low memory goes to whatever request manager setRequestManager
 * last stored.
 */
package com.bumptech.glide.d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bumptech.glide.RequestManager;

import java.util.HashSet;

/**
 * Holds the other instances that register with it, passes three callbacks on to its lifecycle,
 * and passes low memory on to its request manager only when one has been set.
 */
public class SupportRequestManagerFragment extends Fragment
{
    /**
     * Injected rather than always created here, so listeners added to it before the fragment
     * attaches already hear its first onStart.
     */
    private final ActivityFragmentLifecycle lifecycle;
    
    private final RequestManagerTreeNode requestManagerTreeNode;

    /**
     * Changed only by the root's private add and remove methods, which other instances call from
     * onAttach and onDetach. Being a HashSet, a second add of the same instance changes nothing.
     */
    private final HashSet<SupportRequestManagerFragment> childRequestManagerFragments;

    /**
     * Set in onAttach and cleared in onDetach; it can be this very instance when the retriever
     * hands it back.
     */
    private SupportRequestManagerFragment rootRequestManagerFragment;
    
    /**
     * Null until setRequestManager is called, and onLowMemory does nothing while it is null.
     */
    private RequestManager requestManager;

    private class SupportFragmentRequestManagerTreeNode implements RequestManagerTreeNode {}

    public SupportRequestManagerFragment()
    {
        this(new ActivityFragmentLifecycle());
    }

    /**
     * Silences the lint check for this constructor that takes an argument; the no-argument
     * constructor above stays available.
     */
    @SuppressLint({"ValidFragment"})
    public SupportRequestManagerFragment(ActivityFragmentLifecycle lifecycle) {
        // Each instance builds its own tree node, which getRequestManagerTreeNode returns.
        this.requestManagerTreeNode = new SupportFragmentRequestManagerTreeNode();
        this.childRequestManagerFragments = new HashSet<SupportRequestManagerFragment>();
        this.lifecycle = lifecycle;
    }

    private void addChildRequestManagerFragment(SupportRequestManagerFragment child) {
        this.childRequestManagerFragments.add(child);
    }

    private void removeChildRequestManagerFragment(SupportRequestManagerFragment child) {
        this.childRequestManagerFragments.remove(child);
    }

    ActivityFragmentLifecycle getGlideLifecycle() {
        return this.lifecycle;
    }

    public RequestManager getRequestManager() {
        return this.requestManager;
    }

    public RequestManagerTreeNode getRequestManagerTreeNode() {
        return this.requestManagerTreeNode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The root is looked up again on every attach, from the hosting activity's support
        // fragment manager.
        this.rootRequestManagerFragment = RequestManagerRetriever.get()
                .getSupportRequestManagerFragment(getActivity().getSupportFragmentManager());
        // The retriever may return this same instance, which is never added to its own set.
        if (this.rootRequestManagerFragment != this)
            this.rootRequestManagerFragment.addChildRequestManagerFragment(this);
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super runs first, then the lifecycle's listeners; onStop and onDestroy below keep the
        // same order.
        this.lifecycle.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.lifecycle.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.lifecycle.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The root is still null if onAttach never ran. Clearing it after unregistering means a
        // repeated onDetach() does nothing.
        if (this.rootRequestManagerFragment != null) {
            this.rootRequestManagerFragment.removeChildRequestManagerFragment(this);
            this.rootRequestManagerFragment = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Without this check, a low-memory callback before setRequestManager would throw a
        // NullPointerException.
        if (this.requestManager != null)
            this.requestManager.onLowMemory();
    }
}
