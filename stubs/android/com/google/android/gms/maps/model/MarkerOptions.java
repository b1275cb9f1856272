// Stand-in for Google Play services' MarkerOptions (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** What a new marker holds: position, title, snippet and icon. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
