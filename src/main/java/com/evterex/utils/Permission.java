/*
 * Asks for location access at run time on Android 6.0 (API 23) and later; on older versions no
 * request is made.
 */
package com.evterex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class Permission {

    /**
     * The answer reaches the activity's onRequestPermissionsResult with this code; the field is
     * public and not final.
     */
    public static int requestCode = 2;

    public static void requestLocationPermission(Activity context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int hasFineLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int hasCoarseLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Requests only when neither permission is granted, so holding coarse access alone
            // skips the request.
            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED
                    && hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED)
                context.requestPermissions(new String[]{Manifest.permission.
                        ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
        }
    }
}
