// Stand-in for Google Play services' VisibleRegion (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** The part of the map on screen, as a box. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Only the bounds. The real region also gives its four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
