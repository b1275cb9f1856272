/*
 * Shows shops on a Google map, reloading shop and cluster markers from the server for the visible
 * region each time the camera moves, and slides up a store panel when a shop marker is tapped.
 * onViewCreated adds a MapFragment to the activity and requests the map; onMapReady stores it and
 * installs the click and camera listeners. Each camera change calls loadMarkers, which cancels the
 * previous request and adds only the markers MapSettings reports as new. The marker lists,
 * markerShopsById and the selected-shop fields are shared by the listeners, the request callback
 * and the store panel buttons.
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
import com.evterex.rest.GetMarkersOverallRequest;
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

public class MapOverallFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so the button handlers and the request callback check it before
     * use.
     */
    private GoogleMap map;
    /**
     * Shop markers added so far; each one's title is its shop id, and every icon-reset loop walks
     * this list.
     */
    private ArrayList<Marker> shopMarkers = new ArrayList<>();
    /**
     * Cluster markers have no title, which is how onMarkerClick tells them apart from shops.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();

    /**
     * Maps a shop id (a marker title) to its shop data; entries are only added in addShopMarkers,
     * and every shop marker is expected to have one.
     */
    private HashMap<String, MarkerShop> markerShopsById = new HashMap<>();
    /**
     * The request in flight, if any; loadMarkers cancels it before sending a new one.
     */
    private GetMarkersOverallRequest markersRequest;
    /**
     * Stays true until a response passes the checks in onResponse, so the camera is fitted at most
     * once.
     */
    private boolean firstLoad = true;

    private RelativeLayout storeLayout;
    /**
     * Position of the selected shop; 0/0 means none is selected, and onMarkerClick compares it to
     * ignore a repeat tap on the same marker.
     */
    private double selectedLatitude;
    private double selectedLongitude;
    /**
     * Shop id passed to StoreDetailFragment when the store panel is tapped; a map click sets it to
     * null.
     */
    private String selectedMarkerId;

    private TextView storeTitle;
    private TextView storeAddress;

    public MapOverallFragment() {
        super(R.layout.fragment_map_overall);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A screen view is sent only when analytics is enabled and the application returns a
        // tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {

                // Имя экрана
                tracker.setScreenName(getResources().getString(R.string.all_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);

        storeLayout = (RelativeLayout) view.findViewById(R.id.layoutStoreMap);
        RelativeLayout layoutStore = (RelativeLayout) view.findViewById(R.id.layoutStore);

        storeTitle = (TextView) view.findViewById(R.id.titleStoreMap);
        storeAddress = (TextView) view.findViewById(R.id.addressStoreMap);

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false);
        options.g(false);
        options.j(false);

        // false from SessionManager.getMapType means the normal map and true means hybrid; the
        // button icons are picked to match, using the same mapping as the mapType toggle below.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // If the activity is finishing, no map fragment is added and getMapAsync is not called, so
        // map stays null and the handlers that check it do nothing.
        if(!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            // onMapReady is called back later, once the map exists.
            mapFragment.getMapAsync(this);
        }

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Zooms to 16, much closer than the zoom of 5 used when the map first opens.
                LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
                if (myPosition != null && map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16.0F));
                }
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (map != null) {
                    // The new type is saved through SessionManager, so the next onViewCreated
                    // opens the map with it.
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

        layoutStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(StoreDetailFragment.newInstance(selectedMarkerId));
            }
        });

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the stored coordinates of the last tapped shop.
                MapSettings.openMapsDirections(getActivity(), selectedLatitude, selectedLongitude);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is handled as if the device back key were pressed.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is stored before the listeners are set, since the camera listener reads it to
        // load markers.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);

        // Only the user's position needs a location permission; the map click and camera
        // listeners, and so the marker loading, are installed either way.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // setMyLocationEnabled needs a location permission, which is why it sits inside this
            // check.
            map.setMyLocationEnabled(true);

            LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
            // With a known position the camera centres on it at zoom 5; without one it only zooms
            // to 5 where it is.
            if (myPosition != null) map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5.0F));
            else {
                map.animateCamera(CameraUpdateFactory.zoomTo(5.0F));
            }
        }

        // A tap on empty map clears the selection, slides the panel down over 500 ms, hides it
        // when the animation ends, and restores the normal icon of every shop marker.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                selectedMarkerId = null;
                selectedLatitude = 0;
                selectedLongitude = 0;

                YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        storeLayout.setVisibility(View.GONE);
                    }
                }).playOn(storeLayout);

                for (Marker myMarker : shopMarkers) {

                    MarkerShop markerShop = markerShopsById.get(myMarker.getTitle());
                    // Integer.valueOf throws NumberFormatException if the shop's section id is not
                    // a whole number.
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                            markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()),
                            markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
            }
        });

        // Every camera move, including the animations started in onMapReady and after the first
        // load, clears the selected position, hides the panel at once and reloads markers for the
        // new view.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Clearing the position lets the same marker be selected again after a move.
                selectedLatitude = 0;
                selectedLongitude = 0;

                storeLayout.setVisibility(View.GONE);

                for (Marker myMarker : shopMarkers) {
                    MarkerShop markerShop = markerShopsById.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                            markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()),
                            markerShop.getIntegrated1c(), markerShop.getOpen())));
                }

                if (map != null) {
                    // The southwest and northeast corners of what is now visible, together with
                    // the zoom, define the area requested.
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(bounds, cameraPosition.zoom);
                }
            }
        });
    }

    /**
     * Returning true consumes the tap, so the map's default marker action of opening an info
     * window and moving the camera does not happen.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Cluster markers carry no shop id; a click on the selected shop's position is ignored
        if (marker.getTitle() == null || selectedLatitude == marker.getPosition().latitude && selectedLongitude == marker.getPosition().longitude) {

            return true;
        }

        // Every shop marker gets its normal icon back first, so only the tapped one ends up with
        // the selected icon.
        for (Marker myMarker : shopMarkers) {
            MarkerShop markerShop = markerShopsById.get(myMarker.getTitle());
            myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                    markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()),
                    markerShop.getIntegrated1c(), markerShop.getOpen())));
        }

        // The panel slides out; the Handler below slides it back in 300 ms later with the new
        // shop's text.
        YoYo.with(Techniques.SlideOutDown).duration(500).playOn(storeLayout);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(),
                Integer.valueOf(markerShopsById.get(marker.getTitle()).getSectionId()),
                markerShopsById.get(marker.getTitle()).getOpen())));

        // Saved for the navigation button, the StoreDetailFragment link and the repeat-tap check
        // above.
        selectedLatitude = marker.getPosition().latitude;
        selectedLongitude = marker.getPosition().longitude;
        selectedMarkerId = marker.getTitle();

        // The Handler is created inside a UI click callback, so the delayed Runnable runs on the
        // main thread and may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                storeLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(500).playOn(storeLayout);

                // Title and address are read through the tapped marker's title, the shop id
                // captured by the Runnable.
                storeTitle.setText(markerShopsById.get(marker.getTitle()).getShopTitle());
                storeAddress.setText(markerShopsById.get(marker.getTitle()).getShopAddress());
            }
        }, 300);

        return true;
    }

    private void loadMarkers(LatLngBounds bounds, final float zoom) {

        // Cancelling the earlier request means only the region of the latest camera move gets
        // loaded when the user pans quickly.
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }

        Map<String, String> params = new HashMap<>();

        // The user's position is sent only when known, and is captured for the first-load camera
        // fit below.
        final LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        // For example, southwest (55.1, 37.2) and northeast (55.9, 38.0) at zoom 12.5 send lat_min
        // "55.1", lng_min "37.2", lat_max "55.9", lng_max "38.0" and zoom "12.5".
        params.put("lat_min", String.valueOf(bounds.southwest.latitude));
        params.put("lng_min", String.valueOf(bounds.southwest.longitude));
        params.put("lat_max", String.valueOf(bounds.northeast.latitude));
        params.put("lng_max", String.valueOf(bounds.northeast.longitude));
        params.put("zoom", String.valueOf(zoom));

        markersRequest = new GetMarkersOverallRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {

                // Anything other than status 200 with both lists present and a map is ignored, and
                // firstLoad then stays true.
                if (response != null && response.getStatusCode() == 200
                        && response.getMarkerShops() != null && response.getClusterShops() != null
                        && map != null) {

                    ArrayList<Marker> showCluster = new ArrayList<>();
                    ArrayList<Marker> showMarker = new ArrayList<>();

                    // The response clusters, an empty list and the existing cluster markers go to
                    // MapSettings; only the clusters it returns are added to the map.
                    ArrayList<ClusterShop> newClusters = MapSettings.matchClusterMarkers(response.getClusterShops()
                            , showCluster, clusterMarkers);

                    addClusterMarkers(newClusters);

                    // Shops are matched the same way against shopMarkers; only the returned shops
                    // become new markers.
                    ArrayList<MarkerShop> newShops = MapSettings.matchShopMarkers(response.getMarkerShops()
                            , showMarker, shopMarkers);

                    addShopMarkers(newShops);

                    // The camera is fitted to the user's position plus the first cluster, or else
                    // the first shop, only on the first accepted response. If both lists are
                    // empty there is nothing to fit and the camera stays on the user.
                    if (firstLoad && myPosition != null
                            && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {

                        // These zero defaults are always overwritten, because the condition above
                        // ensures one of the two lists has an item.
                        double lat = 0;
                        double lng = 0;

                        if (!response.getClusterShops().isEmpty()) {

                            lat = response.getClusterShops().get(0).getLatitude();
                            lng = response.getClusterShops().get(0).getLongitude();
                        } else if (!response.getMarkerShops().isEmpty()) {

                            lat = response.getMarkerShops().get(0).getLatitude();
                            lng = response.getMarkerShops().get(0).getLongitude();
                        }

                        // The bounds span both points; a user at (55.75, 37.62) and a cluster at
                        // (59.93, 30.31) give southwest (55.75, 30.31) and northeast (59.93,
                        // 37.62).
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(myPosition);
                        builder.include(new LatLng(lat, lng));
                        LatLngBounds bounds = builder.build();

                        // The width and height passed are those of the whole display, and the
                        // padding comes from the size_zoom_map dimension.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getContext().getResources().getDisplayMetrics().widthPixels,
                                getContext().getResources().getDisplayMetrics().heightPixels,
                                getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                    }

                    // Set on any accepted response, even when the fit was skipped for lack of a
                    // position, so no later response moves the camera.
                    firstLoad = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A VolleyError without a networkResponse means no HTTP response came back, so the
                // generic network error is shown.
                if (error.networkResponse == null) showNetworkError();
                // The message and then each listed error held in ApiHelper.errorMessage are shown
                // as separate toasts.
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
        // The request is tagged before it is queued.
        ApiHelper.addToRequestQueue(markersRequest);
    }

    /**
     * A null or empty list adds nothing. Each added marker is registered in markerShopsById under
     * marker.getTitle(), which the click and reset code rely on.
     */
    private void addShopMarkers(ArrayList<MarkerShop> markerShops) {

        if (markerShops != null && !markerShops.isEmpty()) {

            for (MarkerShop markerShop : markerShops) {

                LatLng position = new LatLng(markerShop.getLatitude(), markerShop.getLongitude());
                // The shop id set on the marker is the key into markerShopsById
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .title(markerShop.getShopId())
                        .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                                markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()),
                                markerShop.getIntegrated1c(), markerShop.getOpen()))));

                // Kept here so the icon-reset loops and matchShopMarkers see it.
                shopMarkers.add(marker);
                markerShopsById.put(marker.getTitle(), markerShop);
            }
        }
    }

    /**
     * Cluster markers get the count as snippet and icon but no title, so onMarkerClick returns at
     * once for them and they never enter markerShopsById.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> clusterShops) {

        if (clusterShops != null && !clusterShops.isEmpty()) {

            for (ClusterShop clusterShop : clusterShops) {

                LatLng position = new LatLng(clusterShop.getLatitude(), clusterShop.getLongitude());
                Marker cluster = map.addMarker(new MarkerOptions()
                        .position(position)
                        .snippet(clusterShop.getCount())
                        .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(),
                                clusterShop.getCount()))));

                clusterMarkers.add(cluster);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map fragment was added to the activity's FragmentManager, not to this fragment, so
        // it has to be removed here or it would stay in containerMap; commitAllowingStateLoss
        // keeps the removal from throwing once the activity state is saved.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (mapFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
