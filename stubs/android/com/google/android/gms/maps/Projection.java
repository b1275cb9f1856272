// Stand-in for Google Play services' Projection (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What the camera shows. The stand-in draws no map, so the visible region is a box around the
 * camera's centre, 360 / 2^zoom degrees wide and high, cut at the poles and at longitude +-180.
 */
public final class Projection {
    private final VisibleRegion region;

    Projection(CameraPosition camera) {
        // Real projections are Mercator and sized by the view in pixels. This box depends on zoom
        // only.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng c = camera.target;
        region = new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, c.latitude - half), Math.max(-180, c.longitude - half)),
                new LatLng(Math.min(90, c.latitude + half), Math.min(180, c.longitude + half))));
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
