/*
 * Drives the start screen through Robolectric to check how the app handles the device position.
 * The first launch requests both location permissions. The session's stored latitude and longitude
 * stay at zero until those permissions are granted, then take the last known fix and each later
 * one. A second path checks the prompt shown when the network provider is off, that it leads to
 * the system location settings, and that a dismissed prompt returns with the next map. Every test
 * configures the shadow of the system LocationManager before startApp, so the app finds that state
 * already in place.
 */
package com.evterex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.evterex.utils.Permission;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The user's position: the permission request, the location-off prompt and the fixes that follow. */
public class LocationTest extends ApiTest {

    /**
     * Shared by the request check, the shadow grant and the result callback; assertArrayEquals
     * compares in order, so fine location must stay before coarse.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the network provider is used, because it is the one the tests enable or disable; the
     * later time (20000 against 1000) marks the second fix as the newer one.
     */
    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        return l;
    }

    @Test
    public void locationIsAskedForAndFollowedOnceAllowed() {
        // The provider is on and a fix exists before launch, so the permission is the only thing
        // missing.
        shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(55.8, 49.1, 1000));
        StartScreenActivity activity = startApp();
        // The shadow records the last permission request, which startApp must already have made on
        // launch.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Permission.requestCode, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Nothing is stored before the grant, so the session latitude still reads zero.
        assertEquals(0, SessionManager.getLatitude(), 0);

        // without the permission the map asks for no markers
        activity.findViewById(R.id.buttonMap).performClick();
        GoogleMap map = MapsTest.map(activity);
        // One second of main looper time gives any marker request the chance to arrive before the
        // test checks that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(map.markers.isEmpty());

        // The shadow grant comes before the callback so that permission checks made while handling
        // the result see the permission as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The session keeps floats, hence 55.8f: the double narrowed to float is compared exactly,
        // with zero delta.
        assertEquals(55.8f, SessionManager.getLatitude(), 0);
        assertEquals(49.1f, SessionManager.getLongitude(), 0);

        // A newer fix is delivered to listeners; the session only changes if the app keeps
        // following updates, which the wait polls for.
        shadowOf(manager()).simulateLocation(fix(55.79, 49.12, 20000));
        waitFor(() -> SessionManager.getLatitude() == 55.79f);
        assertEquals(49.12f, SessionManager.getLongitude(), 0);
    }

    @Test
    public void locationOffOffersItsSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Permission is granted but the provider is off: the map has a position to look for and no
        // way to get one.
        shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        GoogleMap map = MapsTest.map(activity);
        // The prompt appears after the map is ready, not at once, so the test waits for the latest
        // dialog to be a showing SweetAlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disabled_location),
                ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        // with no position the map only zooms out where it is
        assertEquals(5, map.camera.zoom, 0);

        // Confirming must start the system location source settings; getNextStartedActivity takes
        // that intent from the shadow's queue.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffIsOfferedAgainAfterThePromptWasDismissed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        MapsTest.map(activity);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        SweetAlertDialog first = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Cancel closes the first prompt, and back then removes the map, so the next tap builds a
        // fresh map fragment.
        first.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        waitFor(() -> !first.isShowing());
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        // location still off on the next map: the prompt comes again
        activity.findViewById(R.id.buttonMap).performClick();
        MapsTest.map(activity);
        // Checking against first proves that a new dialog was shown, not that the old one is still
        // the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }
}
