// Stand-in for Google Play services' LatLngBounds (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** A box of latitude and longitude: southwest is its low corner, northeast its high one. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here. The real constructor throws IllegalArgumentException when southwest's
        // latitude is above northeast's.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Grows the box to take in every point it is given. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
