// Stand-in for Google Play services' ConnectionResult (Google Play services is not rebuilt: it is
// a host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.common;

/** Why a connection failed; the stand-in client never fails, so none is ever made. */
public final class ConnectionResult {
    /**
     * Private here and empty, while the real ConnectionResult has public constructors and carries
     * an error code.
     */
    private ConnectionResult() {
    }
}
