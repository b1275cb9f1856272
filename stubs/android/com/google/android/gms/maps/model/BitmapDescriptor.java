// Stand-in for Google Play services' BitmapDescriptor (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image of a marker. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
