/*
 * Offers a static check of whether the device currently has a connected network.
 */
package com.evterex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evterex.EvterexApplication;

public class Utils {

    /**
     * True when the device has a connected network, read from the application's connectivity
     * service.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) EvterexApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as offline; the call needs the
        // ACCESS_NETWORK_STATE permission.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
