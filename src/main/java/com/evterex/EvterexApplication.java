/*
 * Application object that stores itself in a static field when constructed, so getInstance can
 * return it. In onCreate it initializes the REST helper and the Facebook and VK SDKs before any
 * activity runs.
 */
package com.evterex;

import android.support.multidex.MultiDexApplication;

import com.evterex.rest.api.ApiHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;

public class EvterexApplication extends MultiDexApplication {

    public static boolean analyticsEnabled = true;
    private Tracker mTracker;
    private static EvterexApplication instance;

    public EvterexApplication() {
        instance = this;
    }

    public static EvterexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApiHelper.init(this);
        FacebookSdk.sdkInitialize(this);
        VKSdk.initialize(this);
    }

    /**
     * Synchronized so that concurrent first calls build a single Tracker, which every later call
     * reuses.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
