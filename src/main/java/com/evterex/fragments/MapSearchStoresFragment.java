/*
 * Shows a Google map of stores that match a search text, reloads shop and cluster markers for the
 * visible region after each camera move, and shows a store card when a shop marker is tapped.
 * onViewCreated reads the search text, builds the map options from the saved map type, adds a
 * MapFragment and wires the buttons. onMapReady installs the marker-click, map-click and camera
 * listeners, and each camera change calls loadMarkers, which cancels the pending request and adds
 * what the MapSettings match helpers return. The listeners share markers, shopsByMarkerId and the
 * selected position and id: a map click clears all three, while a camera move clears only the
 * position. onDestroyView removes the map fragment from the activity's fragment manager.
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
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.rest.GetMarkersSearchStoresRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.MapSettings;
import com.evterex.utils.ReceiveLocation;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance is both the map-ready callback and the marker-click listener, so it receives the
 * map and every marker tap.
 */
public class MapSearchStoresFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private TextView storeTitle;
    private TextView storeAddress;
    private RelativeLayout storeLayout;
    private GoogleMap map;
    private String searchText;
    /**
     * Position of the selected shop marker, 0/0 when nothing is selected; onMarkerClick compares a
     * tapped marker against it, and the navigation button passes it to
     * MapSettings.openMapsDirections as it stands.
     */
    private double selectedLat;
    private double selectedLng;
    /**
     * Title, that is shop id, of the last tapped shop marker, handed to StoreDetailFragment; a map
     * click sets it to null, but a camera move leaves it as it is.
     */
    private String selectedMarkerId;
    /**
     * Kept so the next loadMarkers call can cancel it before sending a new one; with Volley, a
     * cancelled request delivers no response, so an older viewport is never drawn.
     */
    private GetMarkersSearchStoresRequest markersRequest;
    /**
     * Shop markers on the map, passed with each response to MapSettings.matchShopMarkers and
     * walked by every icon reset.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Cluster markers on the map, passed to MapSettings.matchClusterMarkers; they are never looked
     * up in shopsByMarkerId.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();
    /**
     * Keyed by each shop marker's title. The icon-reset loops look up every marker in markers
     * here, so a marker in markers without an entry makes them throw NullPointerException. Cluster
     * markers never get an entry.
     */
    private HashMap<String, MarkerShop> shopsByMarkerId = new HashMap<>();
    /**
     * Cleared after the first successful response that reaches the map, whether or not the camera
     * was fitted, so the fit to user and result happens at most once.
     */
    private boolean firstLoad = true;

    public MapSearchStoresFragment() {
        super(R.layout.fragment_map_search_stores);
    }

    /**
     * The text is stored under "search_text" and read back in onViewCreated; a null text stays
     * null and goes to the request as is.
     */
    public static MapSearchStoresFragment newInstance(String text) {
        Bundle params = new Bundle();
        params.putString("search_text", text);
        MapSearchStoresFragment fragment = new MapSearchStoresFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.search_shop_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        // Without arguments searchText stays null.
        Bundle params = getArguments();
        if (params != null) {
            searchText = params.getString("search_text");
        }

        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        final ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        final ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);
        RelativeLayout layoutStoreFavorite = (RelativeLayout) view.findViewById(R.id.layoutStoreFavorite);
        storeLayout = (RelativeLayout) view.findViewById(R.id.layoutStoreMap);
        storeTitle = (TextView) view.findViewById(R.id.titleStoreMap);
        storeAddress = (TextView) view.findViewById(R.id.addressStoreMap);
        // The initial map type must be known before the map exists, so it comes from
        // SessionManager.getMapType(): false gives the normal map with the satellite toggle icon,
        // true the hybrid map with the relief icon and the other back icon.
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.h(false)
                .g(false)
                .j(false);

        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            mapOptions.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // The map fragment is added only while the activity is not finishing; otherwise map stays
        // null and the listeners that check it do nothing.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(mapOptions);
            FragmentManager manager = getActivity().getFragmentManager();
            // The map goes into the activity's framework fragment manager, not a child manager of
            // this fragment, which is why onDestroyView removes it by hand.
            manager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom 16 centres closely on the user; if either the location or the map is
                // missing, the tap does nothing.
                LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
                if (myPosition != null && map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
                }
            }
        });
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    // Flips the stored preference and applies it to the live map and both icons,
                    // so the next onViewCreated opens with the same type.
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
                    }
                }
            }
        });

        layoutStoreFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens details for the shop id stored by the last marker tap.
                addFragment(StoreDetailFragment.newInstance(selectedMarkerId));
            }
        });


        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettings.openMapsDirections(getActivity(), selectedLat, selectedLng);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Only the my-location layer and the start at the user's position need a location permission.
     * The click and camera listeners are installed either way, so markers load after any camera
     * move.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first, because the button listeners and the request callback check map for
        // null.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);

        // Either fine or coarse permission is enough; with neither, the camera keeps its starting
        // position until the user moves it.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);

            LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
            if (myPosition != null) {
                // Zoom 5 gives a wide regional view; the first response may later refit the camera
                // to the user and the first result.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5));
            } else {
                map.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing the position lets the next tap on the same marker select it again,
                // since onMarkerClick ignores taps at the selected position.
                selectedMarkerId = null;
                selectedLat = 0;
                selectedLng = 0;
                // The card is set to GONE only when the 500 ms slide-out ends, so it stays visible
                // while it animates away.
                YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        storeLayout.setVisibility(View.GONE);
                    }
                }).playOn(storeLayout);
                // Reset every shop marker to its unselected icon
                for (Marker myMarker : markers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Unlike a map click, a camera move hides the card at once and keeps
                // selectedMarkerId; clearing the position means a tap on the same marker after
                // panning selects it again.
                selectedLat = 0;
                selectedLng = 0;
                storeLayout.setVisibility(View.GONE);
                for (Marker myMarker : markers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
                if (map != null) {
                    // The request covers the region visible after the move, and the current zoom
                    // is sent with it as a parameter.
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(searchText, bounds, cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Acts only when the title is non-null and the position differs from the current selection.
        // Returning true in every case consumes the tap, so the map's default marker handling does
        // not run.
        if (marker.getTitle() != null && (selectedLat != marker.getPosition().latitude || selectedLng != marker.getPosition().longitude)) {
            // All shop markers are first set back to their normal icon, so at most one marker
            // shows the selected icon.
            for (Marker myMarker : markers) {
                MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
            }
            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(storeLayout);
            // The selected icon depends only on section and open state; the lookup by title holds
            // because cluster markers are added without a title and never pass the null check
            // above.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(), Integer.valueOf(shopsByMarkerId.get(marker.getTitle()).getSectionId()), shopsByMarkerId.get(marker.getTitle()).getOpen())));
            // Example: tapping a marker at (55.75, 37.61) stores those coordinates; tapping it
            // again fails the position check, and the tap is only consumed.
            selectedLat = marker.getPosition().latitude;
            selectedLng = marker.getPosition().longitude;
            selectedMarkerId = marker.getTitle();
            // Show the store card once the slide-out animation is under way
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storeLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp).duration(500).playOn(storeLayout);
                    // The shop is looked up when the delayed runnable runs, by the title of the
                    // marker captured as final.
                    storeTitle.setText(shopsByMarkerId.get(marker.getTitle()).getShopTitle());
                    storeAddress.setText(shopsByMarkerId.get(marker.getTitle()).getShopAddress());
                }
            }, 300);
        }
        return true;
    }

    /**
     * Sends one viewport search: the user's location (when known), the bounds corners and the zoom
     * go as string parameters, and the token and search text go separately. Only the newest
     * request stays live.
     */
    private void loadMarkers(String text, LatLngBounds bounds, float zoom) {
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }
        Map<String, String> params = new HashMap<>();
        final LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }
        // Southwest gives the minimums and northeast the maximums; for example, bounds SW (55.6,
        // 37.4) and NE (55.9, 37.8) send lat_min 55.6, lng_min 37.4, lat_max 55.9 and lng_max
        // 37.8.
        params.put("lat_min", String.valueOf(bounds.southwest.latitude));
        params.put("lng_min", String.valueOf(bounds.southwest.longitude));
        params.put("lat_max", String.valueOf(bounds.northeast.latitude));
        params.put("lng_max", String.valueOf(bounds.northeast.longitude));
        params.put("zoom", String.valueOf(zoom));

        markersRequest = new GetMarkersSearchStoresRequest(SessionManager.getToken(), text, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        // Markers change only when both lists are present; a response that lacks
                        // either leaves the map and firstLoad untouched.
                        if (response.getMarkerShops() != null && response.getClusterShops() != null) {
                            if (map != null) {
                                // Each match helper gets the response list, a fresh empty list and
                                // the markers already on the map, and whatever it returns is added
                                // as new markers.
                                ArrayList<Marker> showCluster = new ArrayList<>();
                                ArrayList<Marker> showMarker = new ArrayList<>();
                                addClusterMarkers(MapSettings.matchClusterMarkers(response.getClusterShops(), showCluster, clusterMarkers));
                                addShopMarkers(MapSettings.matchShopMarkers(response.getMarkerShops(), showMarker, markers));
                                // On the first load, fit the camera to the user and the first result
                                if (firstLoad && myPosition != null && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                    // If both result lists are empty, the camera stays on the
                                    // user.
                                    double lat = 0;
                                    double lng = 0;
                                    // Clusters take priority: the first cluster is used if there
                                    // is one, otherwise the first shop. For example, a user at
                                    // (55.75, 37.61) and a first cluster at (55.80, 37.70) give
                                    // bounds spanning those two points.
                                    if (!response.getClusterShops().isEmpty()) {
                                        lat = response.getClusterShops().get(0).getLatitude();
                                        lng = response.getClusterShops().get(0).getLongitude();
                                    } else if (!response.getMarkerShops().isEmpty()) {
                                        lat = response.getMarkerShops().get(0).getLatitude();
                                        lng = response.getMarkerShops().get(0).getLongitude();
                                    }
                                    LatLngBounds.Builder builderCenter = new LatLngBounds.Builder();
                                    builderCenter.include(myPosition);
                                    builderCenter.include(new LatLng(lat, lng));
                                    LatLngBounds boundsCenter = builderCenter.build();
                                    // The bounds are fitted to the full screen size in pixels,
                                    // with size_zoom_map as padding.
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsCenter, getContext().getResources().getDisplayMetrics().widthPixels, getContext()
                                            .getResources().getDisplayMetrics().heightPixels, getContext().getResources().
                                            getDimensionPixelSize(R.dimen.size_zoom_map)));
                                }
                                // Set even when no fit happened because there was no location or
                                // both lists were empty, so a later response never refits.
                                firstLoad = false;
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply arrived, such as on a timeout or lost
                // connection, so the network error is shown in addition to any messages.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                // The messages come from the shared ApiHelper.errorMessage rather than from error;
                // the message and each listed error become separate toasts.
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(markersRequest);
        ApiHelper.addToRequestQueue(markersRequest);
    }

    /**
     * Each shop id becomes the marker title and the key in shopsByMarkerId, the pairing that icon
     * resets and taps depend on; a duplicate id replaces the map entry, while both markers stay in
     * markers.
     */
    private void addShopMarkers(ArrayList<MarkerShop> shops) {
        if (shops != null) {
            if (!shops.isEmpty()) {
                for (MarkerShop shop : shops) {
                    LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title(shop.getShopId())
                            .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), shop.getSaveItemInStore(), Integer.valueOf(shop.getSectionId()), shop.getIntegrated1c(), shop.getOpen()))));
                    markers.add(marker);
                    shopsByMarkerId.put(marker.getTitle(), shop);
                }
            }
        }
    }

    /**
     * A cluster gets its count as the snippet and a bitmap drawn from that count, but no title, so
     * taps on it are ignored and no reset looks it up.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> shops) {
        if (shops != null) {
            if (!shops.isEmpty()) {
                for (ClusterShop shop : shops) {
                    LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
                    Marker cluster = map.addMarker(new MarkerOptions()
                            .position(position)
                            .snippet(shop.getCount())
                            .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(), shop.getCount()))));
                    clusterMarkers.add(cluster);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Found by container id in the activity's fragment manager, where it was added;
        // commitAllowingStateLoss lets the removal go through even after the activity state is
        // saved.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (mapFragment != null) {
            FragmentManager manager = getActivity().getFragmentManager();
            manager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
