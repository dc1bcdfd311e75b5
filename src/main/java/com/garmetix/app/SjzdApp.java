/*
 * Runs once per process before activities and services start: it stores the instance for get() and
 * initialises SessionStore and ApiClient.
 */
package com.garmetix.app;

import android.app.Application;

public class SjzdApp extends Application {
    private static SjzdApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SessionStore.init(this);
        ApiClient.init(this);
    }

    public static SjzdApp get() {
        return instance;
    }
}
