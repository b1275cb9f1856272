// Stand-in for Google Play services' BitmapDescriptorFactory (Google Play services is not
// rebuilt: it is a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
