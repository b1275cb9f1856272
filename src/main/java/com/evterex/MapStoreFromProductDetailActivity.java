/*
 * Shows one store on a Google map. The starting intent supplies the store's coordinates, section,
 * open state, distance, title and shop id as string extras. onCreate parses these into fields,
 * sets up the navigation drawer, builds the map fragment with the saved map type and wires the map
 * buttons. The map itself arrives later through onMapReady, which stores it in googleMap and then
 * calls showStoreOnMap to place the marker and frame the camera. Drawer items either return to the
 * start screen, show a dialog, or replace the support back stack with a single new fragment after
 * a 250 ms delay. Button handlers that touch googleMap check it for null because they can run
 * before the map is ready.
 */
package com.evterex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.fragments.ConnectWithUsDialogFragment;
import com.evterex.fragments.HelpFragment;
import com.evterex.fragments.HistoryFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StoreDetailFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.listeners.DrawerLayoutListener;
import com.evterex.utils.MapSettings;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * ParentActivity.onCreate runs first and may already have finished this activity when it is
 * recreated from saved state; the isFinishing checks below depend on that.
 */
public class MapStoreFromProductDetailActivity extends ParentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. The my-location and map-type handlers check it, so tapping those
     * buttons earlier does nothing.
     */
    private GoogleMap googleMap;

    /**
     * These stay 0 when the intent has no lat or lng extra, or an empty one, so the marker and the
     * directions then point at 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * isOpen and sectionId are read only when showStoreOnMap asks
     * MapSettings.getSelectedMarkerBitmap for the marker icon.
     */
    private String isOpen;
    private int sectionId;
    private String shopId;
    private FrameLayout mapContainer;
    private RelativeLayout storeMapLayout;
    /**
     * Passed to StoreDetailFragment.newInstance when the store panel is tapped.
     */
    private static String storeBackTag = "store_back";
    /**
     * Each of these holds the last instance its drawer item created. A second tap while that
     * fragment is visible then only closes the drawer instead of stacking a copy.
     */
    private SettingsFragment settingsFragment;
    private StoresFavoritesFragment favoritesFragment;
    private HistoryFragment historyFragment;
    private HelpFragment helpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_from_product_detail);

        // A screen view is sent once per onCreate, and only when analytics are enabled and the
        // application returns a tracker.
        if (EvterexApplication.analyticsEnabled) {
            // Get tracker.
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                // Set screen name.
                tracker.setScreenName(getResources().getString(R.string.shop_item_map_screen));

                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // These two views are kept in fields so showMap and hideMap can toggle them later; the
        // other views are needed only while the listeners are wired here.
        mapContainer = (FrameLayout) findViewById(R.id.containerMap);
        storeMapLayout = (RelativeLayout) findViewById(R.id.layoutStoreMap);
        ImageView buttonBack = (ImageView) findViewById(R.id.imageBackButtonStart);
        final ImageView navigation = (ImageView) findViewById(R.id.navigation);
        final ImageView myLocation = (ImageView) findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) findViewById(R.id.mapType);
        RelativeLayout layoutStoreSale = (RelativeLayout) findViewById(R.id.layoutStoreSale);
        TextView titleStoreSale = (TextView) findViewById(R.id.titleStoreSale);
        TextView distanceStoreSale = (TextView) findViewById(R.id.distanceStoreSale);
        RelativeLayout menuSettings = (RelativeLayout) findViewById(R.id.buyerSettings);
        RelativeLayout menuHome = (RelativeLayout) findViewById(R.id.buyerHome);
        RelativeLayout menuHistory = (RelativeLayout) findViewById(R.id.buyerHistory);
        RelativeLayout menuConnectWithUs = (RelativeLayout) findViewById(R.id.connectWithUs);
        RelativeLayout menuHelp = (RelativeLayout) findViewById(R.id.layoutHelp);
        RelativeLayout menuFavoriteStore = (RelativeLayout) findViewById(R.id.buyerFavoriteStore);
        TextView textFavorite = (TextView) findViewById(R.id.textFavorite);
        ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
        TextView textHistory = (TextView) findViewById(R.id.textHistory);
        ImageView imageHistory = (ImageView) findViewById(R.id.imageHistory);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A transparent scrim leaves the content behind the open drawer undimmed.
        if (drawer != null) {
            drawer.setScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            drawer.addDrawerListener(new DrawerLayoutListener(R.id.containerAll));
        }

        Intent intent = getIntent();
        // These locals shadow the coordinate fields; the parsed numbers are written through
        // this.latitude and this.longitude.
        String latitude = "";
        String longitude;
        String distance;
        String title;

        if (intent != null) {
            shopId = intent.getStringExtra("shop_id");
            latitude = intent.getStringExtra("lat");
            longitude = intent.getStringExtra("lng");
            // Integer.valueOf throws NumberFormatException when section_id is missing or not a
            // whole number, so every caller has to pass it.
            sectionId = Integer.valueOf(intent.getStringExtra("section_id"));
            isOpen = intent.getStringExtra("is_open");
            distance = intent.getStringExtra("distance");
            title = intent.getStringExtra("title");

            if (titleStoreSale != null) {
                titleStoreSale.setText(title);
            }

            // Both coordinates must be present and non-empty, otherwise neither field changes.
            // Text such as "52.37" parses directly to the double 52.37.
            if (latitude != null && longitude != null && !latitude.equals("") && !longitude.equals("")) {
                this.latitude = Double.valueOf(latitude);
                this.longitude = Double.valueOf(longitude);
            }

            // The distance is shown with two decimals in the default locale, followed by the
            // distance suffix string. For example, "1.456" becomes "1.46", or "1,46" in a locale
            // that uses a decimal comma.
            if (!"".equals(distance) ) {
                double distanceValue = Double.valueOf(distance);
                distance = String.format(Locale.getDefault(), "%.2f", distanceValue) + getResources().getString(R.string.distance);
                if (distanceStoreSale != null) {
                    distanceStoreSale.setText(distance);
                }
            }
        }

        // if user is not logged in, he can't access history or favorites
        if (!SessionManager.isLoggedIn()){
            // The disabled items are also greyed out and given inactive icons. Their click
            // listeners are still set below, but a disabled view does not fire them on touch.
            if (textFavorite != null && imageFavorite != null && menuFavoriteStore != null) {
                textFavorite.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                imageFavorite.setImageResource(R.drawable.favorite_icon_not_active);
                menuFavoriteStore.setEnabled(false);
            }
            if (textHistory != null && imageHistory != null && menuHistory != null) {
                textHistory.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                imageHistory.setImageResource(R.drawable.history_icon_not_active);
                menuHistory.setEnabled(false);
            }
        }

        // Goes to StartScreenActivity. When an instance of it is already in the task, CLEAR_TOP
        // removes every activity above it, this one included.
        if (menuHome != null) {
            menuHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The start is posted 250 ms ahead, so closeDrawer and hideKeyboard below run
                    // first and the drawer is already closing when the new screen appears.
                    Handler handler = new Handler();
                    final int delay = 250;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent startScreenIntent = new Intent();
                            startScreenIntent.setClass(MapStoreFromProductDetailActivity.this, StartScreenActivity.class);
                            startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startScreenIntent);
                        }
                    }, delay);

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if (drawer != null) {
                        drawer.closeDrawer(Gravity.START);
                    }

                    hideKeyboard(view);
                }
            });
        }

        if (menuFavoriteStore != null) {
            menuFavoriteStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Tapping the item whose fragment is already showing only closes the drawer.
                    if (isFragmentVisible(favoritesFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }
                    }
                    else {
                        Handler handler = new Handler();
                        final int delay = 250;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                favoritesFragment = new StoresFavoritesFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // Popping the whole support back stack first leaves the new
                                // fragment as the only entry. Both operations are queued on the
                                // same manager and run in the order they were issued.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, favoritesFragment).commit();
                            }
                        }, delay);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }

                        hideKeyboard(view);
                    }
                }
            });
        }

        // Same flow as the favorites item: an existing visible history fragment only closes the
        // drawer; otherwise a new one replaces the back stack after the delay.
        if (menuHistory != null) {
            menuHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (isFragmentVisible(historyFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }
                    }
                    else {
                        Handler handler = new Handler();
                        final int delay = 250;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                historyFragment = new HistoryFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, historyFragment).commit();
                            }
                        }, delay);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }

                        hideKeyboard(view);
                    }
                }
            });
        }

        // Same flow as the favorites item, using settingsFragment for the visibility check.
        if (menuSettings != null) {
            menuSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (isFragmentVisible(settingsFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }
                    }
                    else {
                        Handler handler = new Handler();
                        final int delay = 250;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                settingsFragment = new SettingsFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, settingsFragment).commit();
                            }
                        }, delay);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }

                        hideKeyboard(view);
                    }
                }
            });
        }

        // Same flow as the favorites item, using helpFragment for the visibility check.
        if (menuHelp != null) {
            menuHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (isFragmentVisible(helpFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }
                    }
                    else {
                        Handler handler = new Handler();
                        final int delay = 250;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                helpFragment = new HelpFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, helpFragment).commit();
                            }
                        }, delay);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }

                        hideKeyboard(view);
                    }
                }
            });
        }

        // The dialog is shown at once, without the delay the other items use, and it leaves the
        // back stack as it is.
        if (menuConnectWithUs != null) {
            menuConnectWithUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DialogFragment dialogFragment = new ConnectWithUsDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), "Connect with us");

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if (drawer != null) {
                        drawer.closeDrawer(Gravity.START);
                    }

                    hideKeyboard(view);
                }
            });
        }

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);

        // The map type follows the value saved in SessionManager. False gives a normal map with
        // the satellite toggle icon and the default back button; true gives a hybrid map with the
        // relief icon and the alternate back button.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // On API 16 and later, ParentActivity.onCreate calls finishAffinity when the activity is
        // recreated from saved state; in that case no map fragment is added.
        if (!isFinishing()) {
            // This map fragment goes into the framework fragment manager, while the drawer and
            // store screens use the support manager. getMapAsync later calls onMapReady on this
            // activity.
            MapFragment mapFragment = MapFragment.newInstance(options);
            getFragmentManager().beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        // Centres the map on the current position at zoom 16. Nothing happens when no location is
        // known or the map is not ready yet.
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng currentLocation = ReceiveLocation.getCurrentLocation(MapStoreFromProductDetailActivity.this);
                if (currentLocation != null && googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
                }
            }
        });

        // Flips the saved map type and applies it to the live map and to both icons, matching the
        // choice made when the options were built. The saved value changes only once the map
        // exists.
        mapType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (googleMap != null) {
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_map_relief));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_back_seller));
                    }
                    else {
                        SessionManager.setMapType(false);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_map_satellite));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_back));
                    }
                }
            }
        });

        // Directions use the coordinate fields, so they target 0,0 when the intent carried no
        // coordinates.
        if (navigation != null) {
            navigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapSettings.openMapsDirections(MapStoreFromProductDetailActivity.this,
                            MapStoreFromProductDetailActivity.this.latitude, MapStoreFromProductDetailActivity.this.longitude);
                }
            });
        }

        // Unlike the drawer items, the store detail is added on top of the current back stack, so
        // Back returns to the map. Nothing opens when the intent had no shop_id extra.
        if (layoutStoreSale != null) {
            layoutStoreSale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreDetailFragment storeDetailFragment;
                    if (shopId != null) {
                        storeDetailFragment = StoreDetailFragment.newInstance(shopId, storeBackTag);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, storeDetailFragment).commit();
                    }
                }
            });
        }

        // Back goes through onBackPressed, so an open drawer is closed before the activity is
        // left.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapStoreFromProductDetailActivity.this.onBackPressed();
            }
        });
    }


    /**
     * Called with the map created by the fragment added in onCreate. Storing it first lets the
     * button handlers and showStoreOnMap use it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().a(false);
        // The store marker is drawn only here, with or without a location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The position dot needs either fine or coarse location permission. With neither
            // granted, the map is still shown with the store.
            this.googleMap.setMyLocationEnabled(true);
        }
        // This has to run after googleMap is set, because showStoreOnMap adds the marker and moves
        // the camera on it directly.
        showStoreOnMap();
    }

    /**
     * Adds the store marker, with an icon picked from sectionId and isOpen. The camera shows the
     * store and, when a current location is known, the user too.
     */
    private void showStoreOnMap() {
        // Built from the coordinate fields, so a store opened without coordinates is placed at
        // 0,0.
        LatLng center = new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions()
                .position(center)
                .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getBaseContext(), sectionId, isOpen))));

        // ReceiveLocation can return null; the else branch then frames the store alone.
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(this);
        if (currentLocation != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(currentLocation);
            builder.include(center);
            LatLngBounds bounds = builder.build();

            // The bounds are fitted into a box the size of the display, inset on each side by
            // size_zoom_map pixels, so both the user and the store stay on screen.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
        } else {
            // no known position: the store alone
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
        }
    }

    /**
     * Shows the map container and the store panel together. Nothing changes once the activity is
     * finishing.
     */
    public void showMap() {
        if (!isFinishing()) {
            mapContainer.setVisibility(View.VISIBLE);
            storeMapLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps both views in the layout, so their space stays reserved while hidden.
     */
    public void hideMap() {
        if (!isFinishing()) {
            mapContainer.setVisibility(View.INVISIBLE);
            storeMapLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An open drawer is closed first. Otherwise the default back handling runs, which pops the top
     * support fragment when the back stack has one. When the layout has no drawer view, the back
     * press does nothing.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            else {
                super.onBackPressed();
            }
        }
    }
}
