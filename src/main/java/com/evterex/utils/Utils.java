package com.evterex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evterex.EvterexApplication;

public class Utils {

    /**
     * True when the device has a connected network. Reads the connectivity service through the
     * application, so it returns false before the application exists.
     */
    public static boolean isNetworkAvailable() {
        EvterexApplication application = EvterexApplication.getInstance();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
