// Stand-in for Google Play services' GoogleMapOptions (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps;

/** Options of a new map: its type is kept; h, g and j switch controls the stand-in does not draw. */
public final class GoogleMapOptions {
    int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions g(boolean enabled) {
        return this;
    }

    public GoogleMapOptions h(boolean enabled) {
        return this;
    }

    public GoogleMapOptions j(boolean enabled) {
        return this;
    }
}
