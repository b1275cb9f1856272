// Stand-in for Google Play services' Marker (Google Play services is not rebuilt: it is a host
// program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map: it stays in its map's list of markers until it is removed. */
public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        map.add(this);
    }

    /** Removes the marker from its map. */
    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The image the marker shows now: a drawn map would paint it, the stand-in only keeps it. */
    public android.graphics.Bitmap icon() {
        return icon == null ? null : icon.bitmap;
    }
}
