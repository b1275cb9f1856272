// Stand-in for Google Play services' Api (Google Play services is not rebuilt: it is a host
// program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.common.api;

/** Names a service a GoogleApiClient is built for. */
public final class Api {
    /**
     * Takes no name or client builder, unlike the real Api's constructor.
     */
    public Api() {
    }
}
