// Stand-in for Google Play services' LatLngBounds (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

/** A box of latitude and longitude: a / southwest is its low corner, b / northeast its high one. */
public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = this.southwest = southwest;
        this.b = this.northeast = northeast;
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

        public Builder a(LatLng point) {
            return include(point);
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        public LatLngBounds a() {
            return build();
        }
    }
}
