// Stand-in for Google Play services' UiSettings (Google Play services is not rebuilt: it is a
// host program on a phone, with Google's map renderer and servers behind it).
package com.google.android.gms.maps;

/** The map's own controls; the stand-in draws none, so the one setting is only kept. */
public final class UiSettings {
    boolean enabled = true;

    UiSettings() {
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
