/*
 * Shows shops as markers on a Google map and, when a marker is tapped, slides up a panel listing
 * the items fetched for that shop. The shop list arrives as a serialized argument. Once the map is
 * ready, and only if a location permission is granted, one marker is added per shop. Each marker
 * is titled with its shop id so that clicks can be mapped back through markerShopById. Selecting a
 * marker highlights it, stores its position for the directions button and requests that shop's
 * items after a short delay, while tapping empty map clears the selection and hides the panel. The
 * map type choice is saved through SessionManager and reflected in the button icons. The map
 * fragment is added to the activity's fragment manager and removed again in onDestroyView.
 */
package com.evterex.fragments;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.BasketMapAdapter;
import com.evterex.object.MarkerShop;
import com.evterex.rest.GetSaveObjectsStoreMapRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.MapSettings;
import com.evterex.utils.ReceiveLocation;
import com.evterex.view.ListViewPageableMaxHeight;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapBasketFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Shops read from the arguments. The field stays null if the fragment was created without
     * arguments, and addShopMarkers then adds nothing.
     */
    private ArrayList<MarkerShop> markerShops;
    /**
     * Every marker added, in shop order. The list is walked to reset all icons to their default
     * look.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Shop per marker title, where the title is the shop id. A later shop with the same id
     * replaces the earlier entry.
     */
    private HashMap<String, MarkerShop> markerShopById = new HashMap<>();

    private ListViewPageableMaxHeight listProduct;
    private RelativeLayout productLayout;
    private TextView nameHeader, distanceText;

    /**
     * Position of the selected marker. The pair 0,0 is used as "nothing selected" and is the value
     * the directions button sends when no marker is chosen.
     */
    private double selectedLat = 0;
    private double selectedLng = 0;
    /**
     * Read by the delayed load in onMarkerClick when it fires, not when the click happens.
     */
    private String selectedShopId;

    /**
     * Null until onMapReady runs, which is why the button handlers check it before use.
     */
    private GoogleMap map;

    public MapBasketFragment() {
        super(R.layout.fragment_map_basket);
    }

    /**
     * The list is stored under the key "marker_shop", and onViewCreated reads it back with the
     * same key.
     */
    public static MapBasketFragment newInstance(ArrayList<MarkerShop> markerShops) {
        Bundle args = new Bundle();
        args.putSerializable("marker_shop", markerShops);
        MapBasketFragment fragment = new MapBasketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle extras = getArguments();

        if (extras != null) {
            markerShops = (ArrayList<MarkerShop>) extras.getSerializable("marker_shop");
        }

        final ImageView backButton = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        final ImageView navigationButton = (ImageView) view.findViewById(R.id.navigation);
        final ImageView centerButton = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);

        listProduct = (ListViewPageableMaxHeight) view.findViewById(R.id.listProductMap);
        productLayout = (RelativeLayout) view.findViewById(R.id.layoutMapProduct);
        nameHeader = (TextView) view.findViewById(R.id.nameHeader);
        distanceText = (TextView) view.findViewById(R.id.distanceStore);

        final GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);

        // A false flag means the normal map with the plain back icon, and true means the hybrid
        // map with the seller back icon. The toggle handler below keeps the same pairing.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            backButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            backButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // Nothing is added while the activity is finishing, so no map is created and onMapReady is
        // never called in that case.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            // The map goes into the activity's fragment manager, not a child manager of this
            // fragment, which is why onDestroyView removes it explicitly.
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zooms to level 16 around the current location. Nothing happens if the location
                // is unknown or the map is not ready yet.
                LatLng myPos = ReceiveLocation.getCurrentLocation(getActivity());

                if (myPos != null && map != null)
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPos, 16));
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (map != null) {
                    // Flips the saved flag and applies both the map type and the icons. The next
                    // onViewCreated therefore starts in the same state.
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
                        backButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
                        backButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
                    }
                }
            }
        });

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens directions with the stored selection, which is 0,0 before any marker is
                // picked or after empty map is tapped.
                MapSettings.openMapsDirections(getActivity(), selectedLat, selectedLng);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Markers and the map-click handler are installed only when fine or coarse location permission
     * is already granted. Without either permission the map shows no shops and tapping it does
     * nothing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setOnMarkerClickListener(this);

        UiSettings mapSettings;
        mapSettings = this.map.getUiSettings();
        mapSettings.a(false);

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);

            addShopMarkers(markerShops);

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Clearing the selection lets onMarkerClick's position check pass again for
                    // any marker not at latitude 0 or longitude 0.
                    selectedShopId = null;
                    selectedLat = 0;
                    selectedLng = 0;

                    // The panel is set to GONE only after the 500 ms slide-out ends, so the
                    // animation stays visible.
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(500)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    productLayout.setVisibility(View.GONE);
                                }
                            }).playOn(productLayout);

                    // Restore the default icon on every marker
                    for (Marker myMarker : markers) {
                        // The shop is looked up by marker title to rebuild that marker's
                        // unselected icon from the shop's fields.
                        MarkerShop markerShop = markerShopById.get(myMarker.getTitle());
                        myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                    }
                }
            });
        }
    }

    /**
     * Acts only when the title is non-null and both coordinates differ from the stored selection.
     * For example, after a reset to 0,0, a marker at 48.1, 11.5 passes and becomes selected, while
     * tapping it again changes nothing. The method returns true in every case, so the map's
     * default marker handling is consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTitle() != null && selectedLat != marker.getPosition().latitude && selectedLng != marker.getPosition().longitude) {
            for (Marker myMarker : markers) {
                MarkerShop markerShop = markerShopById.get(myMarker.getTitle());
                myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
            }

            // The current panel slides out before its contents are replaced by the new load.
            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(productLayout);
            // After all markers are reset above, only the tapped marker gets the selected icon,
            // built from its shop's section id and open state.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(), Integer.valueOf(markerShopById.get(marker.getTitle()).getSectionId()), markerShopById.get(marker.getTitle()).getOpen())));

            selectedLat = marker.getPosition().latitude;
            selectedLng = marker.getPosition().longitude;
            selectedShopId = marker.getTitle();

            // Load the shop's items once the slide-out animation has started
            Handler handler = new Handler();
            // Runs 300 ms later and reads selectedShopId at that moment, so a second selection
            // inside the delay decides which shop is loaded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadShopObjects(selectedShopId);
                }
            }, 300);
        }

        return true;
    }

    /**
     * Sends the session token, the shop id and, when known, the user's coordinates. On status 200
     * with a non-empty list, it fills the list and takes the header and distance from the first
     * item, then slides the panel in. Any other successful reply leaves the panel as it was.
     */
    private void loadShopObjects(String shopId) {
        Map<String, String> requestMap = new HashMap<>();

        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            requestMap.put("lat", String.valueOf(myPosition.latitude));
            requestMap.put("lng", String.valueOf(myPosition.longitude));
        }

        GetSaveObjectsStoreMapRequest getSaveObjectsStoreMapRequest = new GetSaveObjectsStoreMapRequest(SessionManager.getToken(),
                shopId,
                requestMap,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            if (response.getObjectBaskets() != null && !response.getObjectBaskets().isEmpty()) {
                                BasketMapAdapter adapter = new BasketMapAdapter(getContext(), R.layout.item_basket, response.getObjectBaskets());
                                listProduct.setAdapter(adapter);

                                String name = "" + response.getObjectBaskets().get(0).getShopTitle();
                                nameHeader.setText(name);

                                // The distance is shown only when its string is non-empty. It is
                                // formatted to two decimals in the default locale and the unit
                                // string is appended, so "1.456" becomes "1.46" followed by the
                                // unit text.
                                if (!"".equals(response.getObjectBaskets().get(0).getDistance())) {
                                    double distance = Double.valueOf(response.getObjectBaskets().get(0).getDistance());
                                    String distanceValue = String.format(Locale.getDefault(), "%.2f", distance) + getContext().getResources().getString(R.string.distance);
                                    distanceText.setText(distanceValue);
                                }

                                // Visibility is set before the slide-in, because a tap on empty
                                // map leaves the panel GONE.
                                productLayout.setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.SlideInUp).duration(500).playOn(productLayout);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing network response means no reply arrived, and a generic network error
                // is shown. Any message and list of errors held in ApiHelper.errorMessage are then
                // shown as toasts, one per entry.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String item : ApiHelper.errorMessage.getErrors()
                            ) {
                        showToast(item);
                    }
                }
            }
        });

        // The request is tagged before it is queued.
        addRequestTag(getSaveObjectsStoreMapRequest);
        ApiHelper.addToRequestQueue(getSaveObjectsStoreMapRequest);
    }

    /**
     * Adds one marker per shop, with the shop id as title and an icon built from the shop's
     * saved-item, section, open and other flags. A null or empty list leaves the map untouched.
     */
    private void addShopMarkers(ArrayList<MarkerShop> markerShops) {
        if (markerShops != null) {
            if (!markerShops.isEmpty()) {
                for (MarkerShop item : markerShops
                        ) {
                    LatLng latLng = new LatLng(item.getLatitude(), item.getLongitude());

                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(item.getShopId())
                            .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), item.getSaveItemInStore(), Integer.valueOf(item.getSectionId()), item.getIntegrated1c(), item.getOpen()))));

                    markers.add(marker);
                    markerShopById.put(marker.getTitle(), item);
                }

                // Fit the camera around the user's position and the first shop
                LatLng myPos = ReceiveLocation.getCurrentLocation(getActivity());

                if (myPos != null) {
                    LatLng itemLatLong = new LatLng(markerShops.get(0).getLatitude(), markerShops.get(0).getLongitude());
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(myPos);
                    builder.include(itemLatLong);
                    LatLngBounds bounds = builder.build();
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                }
            }
        }
    }

    /**
     * Because the map fragment was added to the activity's manager, it is removed here. Otherwise
     * it would stay in the container after this fragment's view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);

        if (mapFragment != null)
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commit();
    }
}
