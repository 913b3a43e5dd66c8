package com.bumptech.glide.d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bumptech.glide.RequestManager;

import java.util.HashSet;

/**
 * Holds the other n instances that register with it, passes three callbacks on to S, and passes
 * low memory on to R only when R has been set.
 */
public class n extends Fragment
{
    private final com.bumptech.glide.d.a S;
    
    private final l T;

    private final HashSet<n> U;

    private n V;
    
    private RequestManager R;

    private class a implements l {}

    public n()
    {
        this(new com.bumptech.glide.d.a());
    }

    /**
     * Silences the lint check for this constructor that takes an argument; the no-argument
     * constructor above stays available.
     */
    @SuppressLint({"ValidFragment"})
    public n(com.bumptech.glide.d.a lifecycle) {
        this.T = new a();
        this.U = new HashSet<n>();
        this.S = lifecycle;
    }

    private void a(n child) {
        this.U.add(child);
    }

    private void b(n child) {
        this.U.remove(child);
    }

    com.bumptech.glide.d.a R() {
        return this.S;
    }

    public RequestManager S() {
        return this.R;
    }

    public l T() {
        return this.T;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.V = k.a().a(getActivity().getSupportFragmentManager());
        // k.a() may return this same instance, which is never added to its own set.
        if (this.V != this)
            this.V.a(this);
    }

    public void a(RequestManager handler) {
        this.R = handler;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.S.a();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.S.b();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.S.c();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // V is still null if onAttach never ran. Clearing it after unregistering means a
        // repeated onDetach() does nothing.
        if (this.V != null) {
            this.V.b(this);
            this.V = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.R != null)
            this.R.onLowMemory();
    }
}
