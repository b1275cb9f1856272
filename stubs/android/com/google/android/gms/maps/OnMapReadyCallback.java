// Stand-in for Google Play services' OnMapReadyCallback (Google Play services is not rebuilt: it
// is a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
