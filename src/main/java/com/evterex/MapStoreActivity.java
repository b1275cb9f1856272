/*
 * Shows one store on a map with a marker, and fits the camera to both the store and the user's
 * current position. onCreate reads coordinates, section id, opening state, distance and title from
 * the launching intent into fields. It sets the map type from the saved SessionManager preference
 * and adds a MapFragment whose onMapReady callback stores the map and draws the marker through
 * showStoreOnMap. Until that callback, googleMap is null, so the location and map-type handlers
 * check it. The map-type button flips the stored preference and keeps the map and both button
 * icons in step.
 */
package com.evterex;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class MapStoreActivity extends ParentActivity implements
        OnMapReadyCallback {
    /**
     * Null until onMapReady runs; showStoreOnMap is only called after it is set.
     */
    private GoogleMap googleMap;
    /**
     * Stays 0.0 when the intent lacks coordinates or they are empty, which puts the marker, and
     * the navigation target, at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Parsed from the section_id extra, which must be a numeric string or onCreate throws;
     * together with isOpen, it picks the marker bitmap.
     */
    private int sectionId;
    private String isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_sale_map);
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (null != tracker) {
                tracker.setScreenName(getResources().getString(R.string.shop_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        ImageView backButton = (ImageView) findViewById(R.id.imageBackButtonStart);
        ImageView navigationButton = (ImageView) findViewById(R.id.navigation);
        ImageView locationButton = (ImageView) findViewById(R.id.myLocation);
        final ImageView mapTypeButton = (ImageView) findViewById(R.id.mapType);
        final RelativeLayout storeSaleLayout = (RelativeLayout) findViewById(R.id.layoutStoreSale);
        TextView titleTextView = (TextView) findViewById(R.id.titleStoreSale);
        TextView distanceTextView = (TextView) findViewById(R.id.distanceStoreSale);
        String latitudeString, longitudeString, title, distanceString;
        Intent intent = getIntent();
        if (null != intent) {
            latitudeString = intent.getStringExtra("lat");
            longitudeString = intent.getStringExtra("lng");
            sectionId = Integer.valueOf(intent.getStringExtra("section_id"));
            isOpen = intent.getStringExtra("is_open");
            distanceString = intent.getStringExtra("distance");
            title = intent.getStringExtra("title");
            if (null != titleTextView) {
                titleTextView.setText(title);
            }
            if (null != latitudeString && null != longitudeString
                    && !latitudeString.equals("")
                    && !longitudeString.equals("")) {
                latitude = Double.valueOf(latitudeString);
                longitude = Double.valueOf(longitudeString);
            }
            // The distance extra is expected to be present; an empty string skips the label.
            // Formatting uses the device locale, so "1.5" becomes "1.50" or "1,50", followed by
            // the distance suffix string.
            if (!"".equals(distanceString)) {
                double savedPlaceDistance = Double.valueOf(distanceString);
                String resultDistanceFormat = String.format(Locale.getDefault(), "%.2f",
                        savedPlaceDistance);
                String resultDistanceString = (resultDistanceFormat +
                        getResources().getString(R.string.distance));
                if (null != distanceTextView) {
                    distanceTextView.setText(resultDistanceString);
                }
            }
        }
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.h(false).g(
                false).j(false);
        // false selects the normal map with the plain back icon, true the hybrid map with the
        // seller back icon; the toggle below repeats the same pairing.
        if (!SessionManager.getMapType()) {
            mapTypeButton.setImageDrawable(ContextCompat.getDrawable
                    (getBaseContext(), R.drawable.button_map_satellite));
            backButton.setImageDrawable(ContextCompat.getDrawable
                    (getBaseContext(), R.drawable.button_back));
            googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapTypeButton.setImageDrawable(ContextCompat.getDrawable
                    (getBaseContext(), R.drawable.button_map_relief));
            backButton.setImageDrawable(ContextCompat.getDrawable
                    (getBaseContext(), R.drawable.button_back_seller));
            googleMapOptions.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // No fragment transaction is made while finishing. getMapAsync later calls onMapReady on
        // this activity.
        if (!isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(googleMapOptions);
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(R.id.containerMap, mapFragment)
                    .commit();
            mapFragment.getMapAsync(this);
        }
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres at zoom 16 on the current position; nothing happens without a known
                // location or before the map is ready.
                LatLng latLng = ReceiveLocation.getCurrentLocation(MapStoreActivity.this);
                if (null != latLng && null != googleMap)
                    googleMap
                            .animateCamera(CameraUpdateFactory
                                    .newLatLngZoom(latLng, 16));
            }
        });
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != googleMap) {
                    // The stored preference is flipped first, so the next time this screen opens
                    // it starts with the chosen type.
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        googleMap
                                .setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapTypeButton.setImageDrawable(ContextCompat.getDrawable
                                (getBaseContext(), R.drawable.button_map_relief));
                        backButton.setImageDrawable(ContextCompat.getDrawable
                                (getBaseContext(), R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setImageDrawable(ContextCompat.getDrawable
                                (getBaseContext(), R.drawable.button_map_satellite));
                        backButton.setImageDrawable(ContextCompat.getDrawable
                                (getBaseContext(), R.drawable.button_back));
                    }
                }
            }
        });
        if (null != navigationButton) {
            navigationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Directions go to the store's parsed coordinates, or to 0,0 when none were
                    // given.
                    MapSettings.openMapsDirections(MapStoreActivity.this, latitude, longitude);
                }
            });
        }
        // Tapping the store card also leaves the screen, just like the back button.
        if (null != storeSaleLayout) {
            storeSaleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().a(false);
        // The my-location layer is enabled only if either location permission is already granted;
        // none is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // the store is shown with or without a location permission
        showStoreOnMap();
    }

    private void showStoreOnMap() {
        LatLng storeSaleLatLng =
                new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions().position(
                storeSaleLatLng).icon(
                BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(
                        getBaseContext(), sectionId, isOpen))));
        // The store marker is added first, so it appears whether or not a current location is
        // known.
        LatLng currentLatLng = ReceiveLocation.getCurrentLocation(this);
        if (null != currentLatLng) {
            // fit both the store and the user's position on screen
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(currentLatLng);
            builder.include(storeSaleLatLng);
            LatLngBounds bounds = builder.build();
            // This newLatLngBounds overload takes an explicit width and height, here the full
            // display size, so it can run before the map view is laid out. The padding comes from
            // size_zoom_map.
            googleMap
                    .moveCamera(CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            getResources()
                                    .getDisplayMetrics().widthPixels,
                            getResources()
                                    .getDisplayMetrics().heightPixels,
                            getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
        } else {
            // no known position: the store alone
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeSaleLatLng, 16));
        }
    }

}
