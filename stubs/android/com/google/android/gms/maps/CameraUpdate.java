// Stand-in for Google Play services' CameraUpdate (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point and zoom, to a zoom, or to fit a box into a view of given size. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move, from the camera before it. */
    CameraPosition apply(CameraPosition current) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : zoom);
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        // the share of the view left inside the padding
        double share = Math.max(0.1, 1 - 2.0 * padding / Math.max(1, Math.min(width, height)));
        // the visible span is 360 / 2^zoom degrees (GoogleMap.getProjection)
        float fit = span <= 0 ? GoogleMap.MAX_ZOOM : (float) (Math.log(360 * share / span) / Math.log(2));
        return new CameraPosition(center, fit);
    }
}
