// Stand-in for Google Play services' CameraPosition (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** Where the map looks: its centre and its zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * No tilt or bearing, which the real constructor also takes.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
