/*
 * Checks that a store opens on its own map from the store detail and from a product detail's
 * address, using MapsTest's helpers to search, tap rows, place the user and reach the GoogleMap.
 * With MapsTest.allOpen called and the user placed, the map must hold only the store's marker with
 * its selected icon, and the camera must frame both the store and the user. Without those calls
 * the camera must still frame the store. The directions button first sends the user to the maps
 * app's store page. Once the package manager knows an activity that answers http views, the button
 * hands the route to that app.
 */
package com.evterex;

import static com.evterex.MapsTest.find;
import static com.evterex.MapsTest.icon;
import static com.evterex.MapsTest.locate;
import static com.evterex.MapsTest.map;
import static com.evterex.MapsTest.search;
import static com.evterex.MapsTest.tapRow;
import static com.evterex.MapsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A store on its own map, from the store detail and from a product detail, with directions. */
public class StoreMapTest extends ApiTest {

    /**
     * Both ends are inclusive. Latitude and longitude are each compared against the southwest and
     * northeast corners of the bounds.
     */
    private static boolean inside(LatLngBounds b, double lat, double lng) {
        return lat >= b.southwest.latitude && lat <= b.northeast.latitude
                && lng >= b.southwest.longitude && lng <= b.northeast.longitude;
    }

    /** The store's marker alone, with the selected icon, and a camera that shows it and the user. */
    private static void assertStoreBesideUser(GoogleMap map, double lat, double lng, int icon) {
        // Exactly one marker is allowed, and its coordinates must match exactly, since the
        // tolerance is 0.
        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertEquals(lat, marker.getPosition().latitude, 0);
        assertEquals(lng, marker.getPosition().longitude, 0);
        assertEquals(icon, icon(marker));
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        // The visible region must contain both the store and the point given to locate, and the
        // zoom must stay above 12.
        assertTrue(inside(seen, lat, lng) && inside(seen, 55.81, 49.1));
        assertTrue(map.camera.zoom > 12);
    }

    private static Intent started(Activity from) {
        // The one-element array lets the lambda store the intent it finds, because captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void storeDetailShowsTheStoreOnTheMapAndHandsDirectionsToAMapsApp() {
        MapsTest.allOpen(api);
        locate(55.81, 49.1);
        SearchActivity search = search(this, "techpoint");
        ((TabLayout) find(search, R.id.tabsSearch)).getTabAt(2).select();
        tapRow(find(search, R.id.searchListStores), 0);
        waitFor(() -> text(MapsTest.top(search), R.id.titleStoreDetail).equals("TechPoint"));
        find(search, R.id.layoutGoStoreMap).performClick();
        // The map activity is built from the intent the store detail's map row started.
        MapStoreActivity activity = Robolectric.buildActivity(MapStoreActivity.class, started(search)).setup().get();
        GoogleMap map = map(activity);
        waitFor(() -> !map.markers.isEmpty());
        assertStoreBesideUser(map, 55.785, 49.13, R.drawable.electronics_marker_select);
        assertEquals("TechPoint", ((TextView) activity.findViewById(R.id.titleStoreSale)).getText().toString());

        // no maps app: its store page; with one: the route to the store
        activity.findViewById(R.id.navigation).performClick();
        assertEquals("market://details?id=com.google.android.apps.maps", started(activity).getDataString());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        PackageManager pm = activity.getPackageManager();
        // Registering a maps activity with a VIEW filter for the http scheme makes the route
        // intent resolvable, so the second tap takes the other branch.
        shadowOf(pm).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(pm).addIntentFilterForActivity(maps, filter);
        activity.findViewById(R.id.navigation).performClick();
        Intent route = started(activity);
        // The route gives the store's coordinates as its destination and is tied to the maps
        // package.
        assertEquals("http://maps.google.com/maps/?daddr=55.785,49.13", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
    }

    @Test
    public void storeMapsShowTheStoreWithoutTheLocationPermission() {
        // This test calls neither allOpen nor locate, so only the store's position is checked.
        SearchActivity search = search(this, "techpoint");
        ((TabLayout) find(search, R.id.tabsSearch)).getTabAt(2).select();
        tapRow(find(search, R.id.searchListStores), 0);
        waitFor(() -> text(MapsTest.top(search), R.id.titleStoreDetail).equals("TechPoint"));
        find(search, R.id.layoutGoStoreMap).performClick();
        MapStoreActivity activity = Robolectric.buildActivity(MapStoreActivity.class, started(search)).setup().get();
        assertStoreAlone(map(activity));

        // The same check is applied to the map opened from the smartphone product's store address.
        assertStoreAlone(map(productStoreMap(search(this, "smartphone"))));
    }

    /** The first found product's detail, and the map its store's address opens. */
    private static MapStoreFromProductDetailActivity productStoreMap(SearchActivity search) {
        tapRow(find(search, R.id.searchListProducts), 0);
        View address = find(search, R.id.layoutAddress);
        Intent[] next = new Intent[1];
        // The address is tapped again on each poll until an intent for a component ending in
        // FromProductDetailActivity is taken. A tap made before the detail responds therefore does
        // not end the wait, and intents for other activities are dropped along the way. The
        // closing brace matches the text of ComponentName.toString, which wraps the name in
        // ComponentInfo braces.
        waitFor(() -> {
            address.performClick();
            next[0] = shadowOf(search).getNextStartedActivity();
            return next[0] != null && String.valueOf(next[0].getComponent()).endsWith("FromProductDetailActivity}");
        });
        return Robolectric.buildActivity(MapStoreFromProductDetailActivity.class, next[0]).setup().get();
    }

    private static void assertStoreAlone(GoogleMap map) {
        waitFor(() -> !map.markers.isEmpty());
        // Only the first marker's latitude is checked; the longitude is covered by the bounds
        // check below.
        assertEquals(55.785, map.markers.get(0).getPosition().latitude, 0);
        assertTrue(inside(map.getProjection().getVisibleRegion().latLngBounds, 55.785, 49.13));
        assertTrue(map.camera.zoom > 12);
    }

    @Test
    public void productDetailShowsItsStoreOnTheMap() {
        MapsTest.allOpen(api);
        locate(55.81, 49.1);
        MapStoreFromProductDetailActivity activity = productStoreMap(search(this, "smartphone"));
        GoogleMap map = map(activity);
        waitFor(() -> !map.markers.isEmpty());
        assertStoreBesideUser(map, 55.785, 49.13, R.drawable.electronics_marker_select);
        assertEquals("TechPoint", ((TextView) activity.findViewById(R.id.titleStoreSale)).getText().toString());
        // the store panel opens the store detail above the map
        activity.findViewById(R.id.layoutStoreSale).performClick();
        // The store detail opens as a fragment inside the map activity, above the map.
        waitFor(() -> text(MapsTest.top(activity), R.id.titleStoreDetail).equals("TechPoint"));
    }
}
