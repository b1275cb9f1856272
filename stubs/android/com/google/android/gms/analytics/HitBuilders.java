// Stand-in for Google Play services' analytics HitBuilders (Google Play services is not rebuilt:
// it is a host program on a phone, with Google's servers behind it).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
