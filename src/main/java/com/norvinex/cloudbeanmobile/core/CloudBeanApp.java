/*
 * Sets up process-wide state: dark night mode and the default EventBus with its generated index
 * when the class loads, then the preference store once the application is created.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.norvinex.cloudbeanmobile.BeanEventIndex;

import org.greenrobot.eventbus.EventBus;

/**
 * Application class
 */
public class CloudBeanApp extends Application {
    static {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        EventBus.builder()
                .addIndex(new BeanEventIndex())
                .installDefaultEventBus();   // EventBus installed
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, every AppPrefs read returns its default and every write is skipped.
        AppPrefs.init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
