/*
 * Robolectric tests of every map screen the app opens: the overall map, the category tile maps,
 * the basket map and the search maps for stores, products, sales and categories. Static helpers
 * set the device position, fetch the map a map fragment hands out, read marker titles and icons,
 * and find views in the fragment on top of the container; LocationTest reuses map. Each test first
 * shapes the shops, items, campaigns and accounts in api.db, then opens a screen. Results arrive
 * asynchronously, so each step waits on marker lists, panel visibility or row counts rather than
 * reading them once. Marker lists are compared as sorted strings, so an exact List.of checks both
 * which shops show and that nothing extra does.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.evterex.stub.api.ApiStub;
import com.evterex.stub.api.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The maps: markers and clusters for the visible area, their icons, the camera and the panels a tap opens. */
public class MapsTest extends ApiTest {

    /** Grants location, turns it on and puts the device at the given point. */
    static void locate(double lat, double lng) {
        // Only fine location is granted. Enabling the provider and setting a last fix together
        // make the position available as soon as the app asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time, so it reads as recent.
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /** The map the activity's map fragment holds, once it has handed it out. */
    static GoogleMap map(Activity activity) {
        // A one-element array lets the callback lambda, which may capture only effectively final
        // locals, hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        // The map fragment is added after the button tap, not during it, so the test waits for the
        // container to hold it before asking for its map.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) != null);
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.containerMap)).getMapAsync(m -> map[0] = m);
        // getMapAsync may call back later, so the method waits for the callback to fill the slot.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Waits for the camera fit the first answer makes (the map opens at zoom 5), then moves the
     * camera as a person would.
     */
    static void look(GoogleMap map, double lat, double lng, float zoom) {
        // Waiting while zoom is still 5 makes the test's move come after the app's own fit, so
        // that fit cannot overwrite it.
        waitFor(() -> map.camera.zoom != 5);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /** Shop markers by shop id, clusters as "n shops". */
    static List<String> markers(GoogleMap map) {
        List<String> out = new ArrayList<>();
        // A shop marker's title is its shop id; a cluster has no title and its snippet holds the
        // count, giving for example "4 shops". Sorting by natural string order makes the result
        // independent of drawing order, so "4 shops" sorts before "5".
        for (Marker m : map.markers) out.add(m.getTitle() != null ? m.getTitle() : m.getSnippet() + " shops");
        out.sort(null);
        return out;
    }

    static Marker marker(GoogleMap map, String shopId) {
        // get() throws NoSuchElementException when no marker has that title, so callers first wait
        // for the marker to appear.
        return map.markers.stream().filter(m -> shopId.equals(m.getTitle())).findFirst().get();
    }

    static int icon(Marker m) {
        // Returns the drawable resource the marker's icon was built from, so tests can tell the
        // normal, active, selected and used variants apart.
        return shadowOf(m.icon()).getCreatedFromResId();
    }

    /** The view of the screen on top of the container: those below may share ids with its views. */
    static View top(FragmentActivity a) {
        // All fragments are scanned and the last one in R.id.container wins, so with several
        // screens stacked the newest one is returned. The result is null while none of them has a
        // view yet.
        View top = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.container) top = f.getView();
        }
        return top;
    }

    /** A view of the fragment on top, once that fragment shows it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(FragmentActivity a, int id) {
        View[] v = new View[1];
        // The assignment inside the condition keeps the view once found; both top(a) and the view
        // may be null while the fragment is still being built.
        waitFor(() -> top(a) != null && (v[0] = top(a).findViewById(id)) != null);
        return (T) v[0];
    }

    /** Taps a list row as a person does, once the list shows it. */
    static void tapRow(ListView list, int position) {
        // Child views exist only for rows that are laid out, so the method waits for the row;
        // performItemClick then runs the list's item listener as a real tap would.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The rows a list holds, without the loading row paging adds. */
    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // With paging, the adapter is a wrapper around the real one, so the inner adapter is
        // counted. This gives 20 for a first page, where the wrapper would also count the loading
        // row.
        return (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a).getCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Every shop open all week (the stand-in tells open by the clock). */
    static void allOpen(ApiStub api) {
        // Every day's hours become the full day, so marker icons and results do not depend on when
        // the test runs.
        for (Db.Shop s : api.db.shops) s.hours.replaceAll(h -> "00:00-24:00");
    }

    static SearchActivity search(ApiTest test, String text) {
        // The home screen's search button only starts an intent; the test builds SearchActivity
        // from that intent itself and runs it through setup.
        StartScreenActivity home = test.startApp();
        ((EditText) home.findViewById(R.id.editTextSearch)).setText(text);
        home.findViewById(R.id.searchButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The always-true wait lets queued work run before the activity is handed back.
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void overallMapShowsShopsAndClustersAndOpensTheStorePanel() {
        // All shops are opened first, then shop 1's hours are emptied, which gives it the closed
        // icon variants asserted below.
        allOpen(api);
        api.db.shops.get(0).hours.replaceAll(h -> "");
        // The user stands near shop 1, so the first fit shows only that shop.
        locate(55.79, 49.115);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        GoogleMap map = map(activity);
        // the first answer (zoom 5: one cluster of all five) fits the camera to the user and it
        waitFor(() -> markers(map).equals(List.of("1")));
        // Fitting the camera to the user and the shop near them zooms past 14, close enough that
        // the cluster splits and only shop 1 is in view.
        assertTrue(map.camera.zoom > 14);
        Marker shop = marker(map, "1");
        // Shop 1 is unselected and has empty hours, so it gets the active closed icon.
        assertEquals(R.drawable.food_marker_active_close, icon(shop));

        // Tapping a marker shows the store panel and switches the icon to the selected variant;
        // tapping empty map hides the panel and restores the active icon.
        map.clickMarker(shop);
        View panel = activity.findViewById(R.id.layoutStoreMap);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Fresh Market", text(top(activity), R.id.titleStoreMap));
        assertEquals("Bauman St 12, Kazan", text(top(activity), R.id.addressStoreMap));
        assertEquals(R.drawable.food_marker_select_close, icon(shop));
        map.clickMap(new LatLng(55.7, 49.0));
        waitFor(() -> panel.getVisibility() == View.GONE);
        assertEquals(R.drawable.food_marker_active_close, icon(shop));

        // a camera move reloads: at zoom 10 four shops share a cell, the fifth stands alone
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 10));
        waitFor(() -> markers(map).equals(List.of("4 shops", "5")));
        Marker alone = marker(map, "5");
        // Shop 5 keeps full-day hours and is not selected, so it draws the normal icon rather than
        // a closed one.
        assertEquals(R.drawable.food_marker_normal, icon(alone));
        // closer, the cluster splits; the marker that stays is kept, not drawn again
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 13));
        waitFor(() -> markers(map).equals(List.of("1", "2", "3", "4", "5")));
        // assertSame proves that the reload kept the same Marker object for shop 5.
        assertSame(alone, marker(map, "5"));

        activity.findViewById(R.id.mapType).performClick();
        // The map type button stores its choice in SessionManager, where true goes with the hybrid
        // type asserted next.
        assertTrue(SessionManager.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        activity.findViewById(R.id.myLocation).performClick();
        // My location centres on the located latitude at zoom 16, which is closer than the first
        // fit.
        assertEquals(55.79, map.camera.target.latitude, 1e-5);
        assertEquals(16, map.camera.zoom, 0);

        // the panel opens the store
        waitFor(() -> markers(map).contains("1"));
        // The marker is looked up again after the reload; the earlier reference may no longer be
        // on the map.
        map.clickMarker(marker(map, "1"));
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.layoutStore).performClick();
        waitFor(() -> text(top(activity), R.id.titleStoreDetail).equals("Fresh Market"));

        // the map type chosen is kept for the next map
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);
        activity.findViewById(R.id.buttonMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(activity).mapType);
    }

    @Test
    public void mapsFarFromAnyShopStayOnTheUser() {
        // The user is placed far from every shop in the db.
        locate(48.85, 2.35);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        GoogleMap overall = map(activity);
        // no shop near the user: the first (empty) answer leaves the camera on the user
        settle();
        // The camera target is checked to 1e-3 degrees, and zoom 5 shows the empty answer caused
        // no fit.
        assertEquals(48.85, overall.camera.target.latitude, 1e-3);
        assertEquals(5, overall.camera.zoom, 0);
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        // The category path: the food tile, then the second child row, opens its own map and must
        // also stay on the user.
        activity.findViewById(R.id.buttonObject).performClick();
        find(activity, R.id.imageFood).performClick();
        tapRow(find(activity, R.id.listObjectChildren), 1);
        GoogleMap cafes = map(activity);
        settle();
        assertEquals(48.85, cafes.camera.target.latitude, 1e-3);
        assertEquals(5, cafes.camera.zoom, 0);
    }

    @Test
    public void mapsLoadShopsWithoutTheLocationPermission() {
        // locate is not called, so no location permission exists and the camera never fits itself.
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        GoogleMap overall = map(activity);
        // no location permission: the person moves the map to the shops
        overall.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 13));
        waitFor(() -> markers(overall).equals(List.of("1", "2", "3", "4", "5")));
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        activity.findViewById(R.id.buttonObject).performClick();
        find(activity, R.id.imageFood).performClick();
        tapRow(find(activity, R.id.listObjectChildren), 1);
        GoogleMap cafes = map(activity);
        cafes.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 13));
        // The cafe child's map holds only shop 2, the one shop in that category.
        waitFor(() -> markers(cafes).equals(List.of("2")));
    }

    @Test
    public void storesSearchMapShowsTheShopCard() {
        // This point is 0.64 km from shop 5, the distance the category panels assert below.
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        activity.findViewById(R.id.searchStoresOpenMap).performClick();
        GoogleMap map = map(activity);
        waitFor(() -> markers(map).equals(List.of("5")));
        map.clickMarker(marker(map, "5"));
        waitFor(() -> find(activity, R.id.layoutStoreMap).getVisibility() == View.VISIBLE);
        assertEquals("Milk and More", text(top(activity), R.id.titleStoreMap));
    }

    @Test
    public void productsSearchMapListsTheShopsMatchingProductsInPages() {
        // morePages adds 25 matching items to shop 5 and 25 matching sales to shop 1 before the
        // search runs.
        morePages(api);
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        activity.findViewById(R.id.searchProductsOpenMap).performClick();
        GoogleMap map = map(activity);
        look(map, 55.8, 49.11, 13);
        waitFor(() -> markers(map).equals(List.of("1", "5")));
        map.clickMarker(marker(map, "5"));
        waitFor(() -> find(activity, R.id.layoutSearchMapProduct).getVisibility() == View.VISIBLE);
        assertEquals("Milk and More", text(top(activity), R.id.nameHeader));
        ListView list = find(activity, R.id.listSearchProductMap);
        // The first page holds 20 rows; selecting row 19 reaches the end and loads the next page,
        // giving 26 rows.
        assertEquals(20, rows(list));
        waitFor(() -> list.getChildCount() > 0);
        // The first row shows the item's name with its unit and its price with the currency.
        assertEquals("Milk 2.5% 1 l /pcs", text(list.getChildAt(0), R.id.nameProductsSearch));
        assertEquals("72 UAH", text(list.getChildAt(0), R.id.priceProductsSearch));
        list.setSelection(19);
        waitFor(() -> rows(list) == 26);
    }

    @Test
    public void salesSearchMapListsTheShopsSalesInPages() {
        morePages(api);
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        activity.findViewById(R.id.searchSalesOpenMap).performClick();
        GoogleMap map = map(activity);
        look(map, 55.8, 49.11, 13);
        waitFor(() -> markers(map).equals(List.of("1", "5")));
        map.clickMarker(marker(map, "1"));
        waitFor(() -> find(activity, R.id.layoutSearchMapSales).getVisibility() == View.VISIBLE);
        assertEquals("Fresh Market", text(top(activity), R.id.nameHeader));
        ListView list = find(activity, R.id.listSearchSalesMap);
        assertEquals(20, rows(list));
        list.setSelection(19);
        waitFor(() -> rows(list) == 26);
    }

    @Test
    public void categorySearchMapShowsTheShopsCategoriesAndDistance() {
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "dairy");
        activity.findViewById(R.id.searchCategoryOpenMap).performClick();
        GoogleMap map = map(activity);
        look(map, 55.8, 49.11, 13);
        waitFor(() -> markers(map).equals(List.of("1", "5")));
        map.clickMarker(marker(map, "5"));
        waitFor(() -> find(activity, R.id.layoutMapCategory).getVisibility() == View.VISIBLE);
        assertEquals("Milk and More", text(top(activity), R.id.nameHeader));
        ListView list = find(activity, R.id.listCategoryMap);
        // Shop 5 has exactly one category matching the search.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Dairy", text(list.getChildAt(0), R.id.nameCategorySearch));
        assertEquals("0.64 km", text(top(activity), R.id.distanceStore));
    }

    @Test
    public void categoryTileListsItsChildrenAndOpensThemOnTheMap() {
        locate(55.8, 49.11);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonObject).performClick();
        find(activity, R.id.imageFood).performClick();
        ListView list = find(activity, R.id.listObjectChildren);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Grocery", text(list.getChildAt(0), R.id.nameObjectChild));
        assertEquals("Cafe", text(list.getChildAt(1), R.id.nameObjectChild));

        // one tapped child: the shops of that category
        tapRow(list, 1);
        GoogleMap cafes = map(activity);
        look(cafes, 55.8, 49.11, 13);
        waitFor(() -> markers(cafes).equals(List.of("2")));
        cafes.clickMarker(marker(cafes, "2"));
        waitFor(() -> find(activity, R.id.layoutStoreMap).getVisibility() == View.VISIBLE);
        assertEquals("Corner Bakery Cafe", text(top(activity), R.id.titleStoreMap));
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        // all selected children
        View mapButton = find(activity, R.id.mapObjectChildren);
        View grocery = list.getChildAt(0).findViewById(R.id.checkLayout);
        grocery.performClick();
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        grocery.performClick();
        assertEquals(View.GONE, mapButton.getVisibility());
        grocery.performClick();
        list.getChildAt(1).findViewById(R.id.checkLayout).performClick();
        mapButton.performClick();
        GoogleMap shops = map(activity);
        look(shops, 55.8, 49.11, 13);
        waitFor(() -> markers(shops).equals(List.of("1", "2", "5")));
    }

    @Test
    public void basketMapShowsTheBasketsShopsAndTheirItems() {
        // Shop 1's hours are emptied so that its basket marker takes the closed variant of the
        // used icon.
        api.db.shops.get(0).hours.replaceAll(h -> "");
        // The basket belongs to a signed-in account.
        signIn();
        locate(55.8, 49.11);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.imageButtonShoppingList).performClick();
        View mapButton = find(activity, R.id.basketOpenMap);
        // the button waits for the basket's shops: a person taps again until the map opens
        waitFor(() -> {
            // The loop ends once the top fragment holds the map product layout; otherwise it taps
            // again and polls.
            if (top(activity).findViewById(R.id.layoutMapProduct) != null) return true;
            mapButton.performClick();
            return false;
        });
        GoogleMap map = map(activity);
        waitFor(() -> markers(map).equals(List.of("1")));
        Marker shop = marker(map, "1");
        // A shop from the basket with empty hours draws the used closed icon.
        assertEquals(R.drawable.food_marker_used_close, icon(shop));
        map.clickMarker(shop);
        waitFor(() -> find(activity, R.id.layoutMapProduct).getVisibility() == View.VISIBLE);
        assertEquals("Fresh Market", text(top(activity), R.id.nameHeader));
        ListView items = find(activity, R.id.listProductMap);
        waitFor(() -> items.getChildCount() == 1);
        assertEquals("Rye bread /pcs", text(items.getChildAt(0), R.id.nameObjectBasket));
    }

    @Test
    public void selectedCategoryMapShowsTheShopWithTheCategory() {
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "dairy");
        ((TabLayout) find(activity, R.id.tabsSearch)).getTabAt(4).select();
        tapRow(find(activity, R.id.searchListCategory), 0);
        GoogleMap map = map(activity);
        look(map, 55.8, 49.11, 13);
        waitFor(() -> markers(map).equals(List.of("1", "5")));
        map.clickMarker(marker(map, "5"));
        waitFor(() -> find(activity, R.id.layoutSelectedCategoryMap).getVisibility() == View.VISIBLE);
        assertEquals("Dairy", text(top(activity), R.id.titleCategory));
        assertEquals("Milk and More", text(top(activity), R.id.titleStore));
        assertEquals("0.64 km", text(top(activity), R.id.storeDistance));
    }

    @Test
    public void aTokenTheApiNoLongerKnowsIsReported() {
        signIn();
        // The account's token in the db is replaced, so the token the app holds no longer matches
        // and the map's first request gets an invalid credentials answer, shown as a toast.
        api.db.accounts.get(0).token = "revoked";
        locate(55.8, 49.11);
        StartScreenActivity activity = startApp();
        activity.findViewById(R.id.buttonMap).performClick();
        map(activity);
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Shop 5 with 26 products matching "milk" (two pages), shop 1 with 25 sales matching it (two pages). */
    static void morePages(ApiStub api) {
        // Items get ids 101 to 125 in shop 5 and category 5; campaigns get the same ids in shop 1,
        // with toDay 5.
        for (int n = 1; n <= 25; n++) {
            Db.Item i = new Db.Item();
            i.id = 100 + n;
            i.shopId = 5;
            i.categoryId = 5;
            i.title = "Milk " + n;
            api.db.items.add(i);
            Db.Campaign c = new Db.Campaign();
            c.id = 100 + n;
            c.shopId = 1;
            c.toDay = 5;
            c.title = "Milk sale " + n;
            api.db.campaigns.add(c);
        }
    }

    @Test
    public void searchMapsLoadTheirMarkersWithoutLocationPermission() {
        // There is no locate call, so the search maps must load markers from the camera the test
        // sets.
        SearchActivity activity = search(this, "milk");
        activity.findViewById(R.id.searchStoresOpenMap).performClick();
        GoogleMap stores = map(activity);
        stores.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 13));
        waitFor(() -> markers(stores).equals(List.of("5")));

        SearchActivity dairy = search(this, "dairy");
        ((TabLayout) find(dairy, R.id.tabsSearch)).getTabAt(4).select();
        tapRow(find(dairy, R.id.searchListCategory), 0);
        GoogleMap category = map(dairy);
        category.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 49.11), 13));
        waitFor(() -> markers(category).equals(List.of("1", "5")));
        category.clickMarker(marker(category, "5"));
        // The category map's panel for the tapped shop; the tap on empty map below must hide it
        // again.
        View panel = find(dairy, R.id.layoutSelectedCategoryMap);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        category.clickMap(new LatLng(55.79, 49.12));
        waitFor(() -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void searchMapsWithNoShopAroundTheUserStayOnTheUser() {
        // Every shop is moved to one distant point, so no shop lies near the user and no search
        // answer can fit the camera.
        for (Db.Shop s : api.db.shops) {
            s.lat = -33.9;
            s.lng = 18.4;
        }
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        activity.findViewById(R.id.searchStoresOpenMap).performClick();
        GoogleMap stores = map(activity);
        settle();
        // The tighter 1e-5 tolerance proves the camera sits exactly on the user's fix.
        assertEquals(55.81, stores.camera.target.latitude, 1e-5);
        assertEquals(5, stores.camera.zoom, 0);
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        activity.findViewById(R.id.searchProductsOpenMap).performClick();
        GoogleMap products = map(activity);
        settle();
        assertEquals(55.81, products.camera.target.latitude, 1e-5);
        assertEquals(5, products.camera.zoom, 0);

        SearchActivity dairy = search(this, "dairy");
        ((TabLayout) find(dairy, R.id.tabsSearch)).getTabAt(4).select();
        tapRow(find(dairy, R.id.searchListCategory), 0);
        GoogleMap category = map(dairy);
        settle();
        assertEquals(55.81, category.camera.target.latitude, 1e-5);
        assertEquals(5, category.camera.zoom, 0);
    }

    /** Two seconds of the main looper, for an answer that changes nothing on screen. */
    private static void settle() {
        // The deadline uses the wall clock, so the wait lasts two real seconds however fast the
        // looper runs.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void productsSearchMapDoesNotLoadAPageAgainAfterTheShownShopIsTapped() {
        morePages(api);
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        ListView list = firstPage(activity, R.id.searchProductsOpenMap, "5", R.id.listSearchProductMap);
        // Scrolling to the end of the first page loads the second page, so both pages are present.
        list.setSelection(19);
        waitFor(() -> rows(list) == 26);

        // the shop shown is tapped again: the list stays as it is, all its pages loaded
        GoogleMap map = map(activity);
        // Tapping the shop already shown must neither reset the list nor request a page again, so
        // after two seconds the count is still 26.
        map.clickMarker(marker(map, "5"));
        list.setSelection(25);
        settle();
        assertEquals(26, rows(list));
    }

    @Test
    public void searchMapListsAskAgainForAPageThatFailed() {
        morePages(api);
        locate(55.81, 49.1);
        SearchActivity activity = search(this, "milk");
        ListView productList = firstPage(activity, R.id.searchProductsOpenMap, "5", R.id.listSearchProductMap);
        // After the failed page, the selection is repeated on every poll so that a load is
        // requested again, until all 26 rows are present.
        failNextPage(productList);
        waitFor(() -> {
            productList.setSelection(19);
            return rows(productList) == 26;
        });
        // The product map is closed so that the sales map opens in a new map fragment.
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.containerMap) == null);

        ListView salesList = firstPage(activity, R.id.searchSalesOpenMap, "1", R.id.listSearchSalesMap);
        failNextPage(salesList);
        waitFor(() -> {
            salesList.setSelection(19);
            return rows(salesList) == 26;
        });
    }

    /** Opens a search map from its button, taps the shop's marker and waits for its list's first 20 rows. */
    private static ListView firstPage(SearchActivity activity, int openMap, String shop, int listId) {
        activity.findViewById(openMap).performClick();
        GoogleMap map = map(activity);
        // The camera is moved to the shops, since the shops of both lists are shown only after the
        // test's own move.
        look(map, 55.8, 49.11, 13);
        waitFor(() -> markers(map).equals(List.of("1", "5")));
        map.clickMarker(marker(map, shop));
        ListView list = find(activity, listId);
        // The adapter is set when the panel opens; 20 rows means the first page has arrived.
        waitFor(() -> list.getAdapter() != null && rows(list) == 20);
        return list;
    }

    /** Scrolls to the end of the list while the connection is lost, closes the error it shows, and reconnects. */
    void failNextPage(ListView list) {
        // The evterex.api property is pointed at port 1 on the loopback address, so the next page
        // request cannot connect.
        System.setProperty("evterex.api", "http://127.0.0.1:1");
        list.setSelection(19);
        // The failed request shows an error dialog; the test waits for it before going on.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        // The property is restored to the api's real port so the next request can succeed.
        System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());
    }
}
