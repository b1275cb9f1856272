// Stand-in for the Facebook SDK's FacebookSdk (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Empty here, whereas the SDK's method initializes the SDK.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
