/*
 * Returns the coordinates saved in SessionManager when the network location provider is on.
 * Otherwise it shows a warning dialog that offers to open the location settings. It reads no
 * location from the device itself. The result is null when the activity is null, when the provider
 * is off, or when either saved coordinate is exactly 0.
 */
package com.evterex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.evterex.R;
import com.evterex.SessionManager;
import com.google.android.gms.maps.model.LatLng;

public class ReceiveLocation {

    /**
     * Static, so it is shared across calls and activities; the dismiss listener below sets it back
     * to null.
     */
    private static SweetAlertDialog dialog;

    public static LatLng getCurrentLocation(final Activity activity) {

        LatLng latLng = null;

        if (activity != null) {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (networkEnabled) {
                if (SessionManager.getLatitude() != 0 && SessionManager.getLongitude() != 0) {
                    latLng = new LatLng(SessionManager.getLatitude(), SessionManager.getLongitude());
                }

            } else {
                // One prompt at a time per activity: it is built anew for another activity, and
                // cleared once dismissed, so a later call prompts again and no finished activity
                // stays held.
                if (dialog == null || dialog.getOwnerActivity() != activity) {
                    dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
                    // The owner is what the check above compares with the calling activity.
                    dialog.setOwnerActivity(activity);
                    dialog.setTitleText(activity.getResources().getString(R.string.disabled_location));
                    dialog.setContentText(activity.getResources().getString(R.string.set_location));
                    dialog.setCancelText(activity.getResources().getString(android.R.string.cancel));
                    dialog.setConfirmText(activity.getResources().getString(R.string.on_location));

                    // confirm: open the system location settings
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(myIntent);
                            // Closing the dialog leads to the dismiss listener below, which clears
                            // the static field.
                            sweetAlertDialog.cancel();
                        }
                    });

                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dismissed) {
                            // Only the dialog still held may clear the field, so a late dismissal
                            // of an older dialog cannot drop a newer one.
                            if (dialog == dismissed) {
                                dialog = null;
                            }
                        }
                    });

                    dialog.show();
                }
            }
        }

        // Stays null whenever the prompt path was taken.
        return latLng;
    }
}
