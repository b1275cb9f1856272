// Stand-in for Google Play services' LocationRequest (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.location;

/** How often updates are wanted: the priority, the interval and the fastest interval. */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 60 * 60 * 1000;
    long fastestInterval = interval / 6;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // fastestInterval stays as it was. The real setInterval resets it to a sixth of the new
        // interval unless it was set explicitly.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
