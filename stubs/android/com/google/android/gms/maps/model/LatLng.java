// Stand-in for Google Play services' LatLng (Google Play services is not rebuilt: it is a host
// program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike the real LatLng, latitude is not clamped to ±90 nor longitude wrapped.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
