// Stand-in for Google Play services' LocationServices (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /** The location service, for GoogleApiClient.Builder. */
    public static final Api API = new Api();
    /** The fused location provider. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
