/*
 * Shows a Google map of the shops in one category and lets the user select a shop to see its
 * details, get directions or open its detail screen. The category id and title come from the
 * arguments set by newInstance. Once the MapFragment reports the map ready, every camera move
 * cancels the pending request and asks the server for the markers inside the visible bounds at the
 * current zoom. The response is drawn as cluster markers and shop markers. Tapping a shop marker
 * highlights it and slides in a panel. Tapping the map or moving the camera clears the highlight
 * and hides the panel. The panel, the navigation button and the store button all read the
 * selection fields.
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
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.rest.GetMarkersSearchCategorySelectedRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.MapSettings;
import com.evterex.utils.ReceiveLocation;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapSearchCategorySelectedFragment extends BaseFragment
        implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    // Views, Variables
    private GoogleMap map;
    private TextView titleCategoryView;
    private TextView storeTitleView;
    private TextView storeDistanceView;
    /**
     * Bottom panel with the category title, store title and distance; shown by marker taps and
     * hidden by map taps and camera moves.
     */
    private RelativeLayout selectedCategoryLayout;
    // Coordinates
    private double selectedLat;
    /**
     * Together with selectedLat, this is the position of the highlighted shop marker, passed to
     * the navigation button; 0,0 is written back whenever the selection is cleared.
     */
    private double selectedLng;
    // Category
    private String categoryTitle;
    private String categoryId;
    /**
     * Shop id of the highlighted marker, taken from the marker title; the map-click listener sets
     * it back to null, but a camera move leaves it as it was.
     */
    private String selectedStoreId;
    // Markers
    private GetMarkersSearchCategorySelectedRequest markersRequest;
    /**
     * Shop markers drawn so far; the icon-reset loops walk this list to restore the unselected
     * icon on each entry.
     */
    private ArrayList<Marker> shopMarkers = new ArrayList<>();
    /**
     * Cluster markers drawn so far; passed to MapSettings.matchClusterMarkers so each response is
     * matched against what is already on the map.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();
    /**
     * Keyed by the shop marker's title. The icon-reset loops use the looked-up MarkerShop without
     * a null check, so every marker in shopMarkers needs an entry here.
     */
    private HashMap<String, MarkerShop> shopsByMarkerId = new HashMap<>();
    /**
     * True until the first successful response arrives while the map exists; only that response
     * may move the camera to frame the user and a result.
     */
    private boolean firstLoad = true;

    public MapSearchCategorySelectedFragment() {
        super(R.layout.fragmnet_map_search_category_selected);
    }

    /**
     * The argument keys written here must match the ones onViewCreated reads; e.g.
     * newInstance("12", "Bakeries") yields categoryId "12" and categoryTitle "Bakeries".
     */
    public static MapSearchCategorySelectedFragment newInstance(String idCategory,
                                                                String titleCategory) {
        Bundle params = new Bundle();
        params.putString("title_category", titleCategory);
        params.putString("category_id", idCategory);
        MapSearchCategorySelectedFragment fragment =
                new MapSearchCategorySelectedFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments both category fields stay null and loadMarkers is called with a null
        // category id.
        Bundle extras = getArguments();
        if (extras != null) {
            categoryTitle = extras.getString("title_category");
            categoryId = extras.getString("category_id");
        }
        // Init views
        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        final ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        final ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);
        RelativeLayout layoutCategoryStore =
                (RelativeLayout) view.findViewById(R.id.layoutCategoryStore);
        selectedCategoryLayout =
                (RelativeLayout) view.findViewById(R.id.layoutSelectedCategoryMap);
        titleCategoryView = (TextView) view.findViewById(R.id.titleCategory);
        storeTitleView = (TextView) view.findViewById(R.id.titleStore);
        storeDistanceView = (TextView) view.findViewById(R.id.storeDistance);
        // Init map
        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);
        // The stored map type picks the starting map mode and the matching button icons: false
        // gives the normal map and the satellite button, true gives the hybrid map and the relief
        // button.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // The map fragment is added to the activity's own FragmentManager, not a child manager.
        // For this reason onDestroyView has to remove it by hand. It is skipped while the activity
        // is finishing.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            // onMapReady is called later with the map. Until then map is null, and the button
            // listeners check for that.
            mapFragment.getMapAsync(this);
        }
        // Button listener
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check and move camera
                LatLng myPosition =
                        ReceiveLocation.getCurrentLocation(getActivity());
                // Does nothing until the map is ready or while no current location is known;
                // otherwise it zooms to level 16 on the user.
                if (myPosition != null && map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
                }
            }
        });
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored map type and applies it at once, keeping the map mode and both
                // button icons in line with the preference.
                if (map != null) {
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                R.drawable.button_map_relief));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                R.drawable.button_map_satellite));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                R.drawable.button_back));
                    }
                }
            }
        });
        layoutCategoryStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the detail screen for the selected shop; after a map tap selectedStoreId
                // is null, and that null is passed on.
                addFragment(StoreDetailFragment.newInstance(selectedStoreId));
            }
        });
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the stored selection, which is 0,0 after the selection has been cleared.
                MapSettings.openMapsDirections(getActivity(), selectedLat, selectedLng);
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map here lets the click listeners and loadMarkers run. This method's return
        // value decides whether the default marker handling still happens.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);
        // My location: the listeners below need no permission and are installed either way
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The my-location layer and the camera move need a location permission; without either
            // permission the camera stays where the map options left it.
            map.setMyLocationEnabled(true);
            LatLng myPosition =
                    ReceiveLocation.getCurrentLocation(getActivity());
            if (myPosition != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5));
            } else {
                // Without a known position the camera keeps its target and only zooms to level 5.
                map.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }
        // Map listener
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clears the whole selection so the navigation and store buttons no longer point
                // at the old shop.
                selectedStoreId = null;
                selectedLat = 0;
                selectedLng = 0;
                // The panel is set to GONE only after the 500 ms slide-out ends, so the animation
                // stays visible while it plays.
                YoYo.with(Techniques.SlideOutDown)
                        .duration(500)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                selectedCategoryLayout.setVisibility(View.GONE);
                            }
                        }).playOn(selectedCategoryLayout);
                // Redraws every shop marker with its normal icon, which removes the highlight from
                // whichever marker had it.
                for (Marker myMarker : shopMarkers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                            MapSettings.getMarkerBitmap(
                                    getContext(),
                                    markerShop.getSaveItemInStore(),
                                    Integer.valueOf(markerShop.getSectionId()),
                                    markerShop.getIntegrated1c(),
                                    markerShop.getOpen())));
                }
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The store id is not cleared here. Only the position goes back to 0,0, which lets
                // a tap on the same marker select it again.
                selectedLat = 0;
                selectedLng = 0;
                // The panel is hidden at once, without the slide-out used for a map tap.
                selectedCategoryLayout.setVisibility(View.GONE);
                for (Marker myMarker : shopMarkers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                            MapSettings.getMarkerBitmap(
                                    getContext(),
                                    markerShop.getSaveItemInStore(),
                                    Integer.valueOf(markerShop.getSectionId()),
                                    markerShop.getIntegrated1c(),
                                    markerShop.getOpen())));
                }
                // Each camera move reloads the markers for the new visible bounds and zoom. The
                // first-load camera animation in loadMarkers therefore causes one more load of its
                // own.
                if (map != null) {
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(categoryId, bounds, cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Only markers with a non-null title react, and only if their position differs from the
        // stored selection. Any other tap is still consumed but changes nothing.
        if (marker.getTitle() != null
                && (selectedLat != marker.getPosition().latitude
                || selectedLng != marker.getPosition().longitude)) {
            // Resets every shop icon before highlighting the tapped one, so at most one marker
            // shows the selected icon.
            for (Marker myMarker : shopMarkers) {
                MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        MapSettings.getMarkerBitmap(
                                getContext(),
                                markerShop.getSaveItemInStore(),
                                Integer.valueOf(markerShop.getSectionId()),
                                markerShop.getIntegrated1c(),
                                markerShop.getOpen())));
            }
            // The old panel slides out while the new content is prepared; the delayed runnable
            // below brings it back.
            YoYo.with(Techniques.SlideOutDown)
                    .duration(500)
                    .playOn(selectedCategoryLayout);
            // The tapped marker gets the selected bitmap, built from its shop's section id and
            // open state; the section id must be a numeric string.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                    MapSettings.getSelectedMarkerBitmap(
                            getContext(),
                            Integer.valueOf(shopsByMarkerId.get(marker.getTitle()).getSectionId()),
                            shopsByMarkerId.get(marker.getTitle()).getOpen())));
            // Stores the new selection. The position check above compares against these values, so
            // a second tap on the same marker does nothing.
            selectedLat = marker.getPosition().latitude;
            selectedLng = marker.getPosition().longitude;
            selectedStoreId = marker.getTitle();
            // The Handler is bound to the looper of the thread running this callback, so the
            // runnable runs on that thread 300 ms later, while the 500 ms slide-out is still
            // playing.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Visible
                    selectedCategoryLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp)
                            .duration(500)
                            .playOn(selectedCategoryLayout);
                    // Text
                    titleCategoryView.setText(categoryTitle);
                    storeTitleView.setText(
                            shopsByMarkerId.get(marker.getTitle()).getShopTitle());
                    // An empty distance leaves the text from the previous selection in the view.
                    // Otherwise the value is parsed and shown with two decimals plus the distance
                    // suffix. For example, "1.5" becomes "1.50" followed by the suffix, with the
                    // decimal separator of the default locale.
                    if (!shopsByMarkerId.get(marker.getTitle()).getDistance().equals("")) {
                        double distanceValue =
                                Double.valueOf(shopsByMarkerId.get(marker.getTitle()).getDistance());
                        String distance =
                                String.format(Locale.getDefault(), "%.2f", distanceValue)
                                        + getContext().getResources().getString(R.string.distance);
                        storeDistanceView.setText(distance);
                    }
                }
            }, 300);
        }
        // Returning true consumes every marker tap, so the map neither centres on the marker nor
        // opens an info window. Cluster markers carry no title and only land here.
        return true;
    }

    /**
     * Sends one marker request for the given category and bounds. Only the latest request is kept
     * in markersRequest, and any earlier one is cancelled first so old results don't overwrite
     * newer ones.
     */
    private void loadMarkers(String idCategory,
                             LatLngBounds bounds, float zoom) {
        // Cancel markers request
        if (markersRequest != null) {
            // Cancels the request from the previous camera move before it can answer.
            ApiHelper.cancelRequest(markersRequest);
        }
        Map<String, String> params = new HashMap<>();
        // Put my location
        final LatLng myPosition =
                ReceiveLocation.getCurrentLocation(getActivity());
        // The user's position is sent only when known; the bounds and zoom are always sent.
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }
        // Bounds go as strings from the southwest and northeast corners. For example, southwest
        // (55.6, 37.4), northeast (55.9, 37.8) and zoom 12 give lat_min "55.6", lng_min "37.4",
        // lat_max "55.9", lng_max "37.8" and zoom "12.0".
        params.put("lat_min",
                String.valueOf(bounds.southwest.latitude));
        params.put("lng_min",
                String.valueOf(bounds.southwest.longitude));
        params.put("lat_max",
                String.valueOf(bounds.northeast.latitude));
        params.put("lng_max",
                String.valueOf(bounds.northeast.longitude));
        params.put("zoom", String.valueOf(zoom));
        // Request
        markersRequest =
                new GetMarkersSearchCategorySelectedRequest(
                        SessionManager.getToken(),
                        idCategory,
                        params,
                        new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session response) {
                                // A response is used only when it is HTTP 200 and both lists are
                                // present. Any other response changes nothing, and firstLoad stays
                                // true.
                                if (response != null
                                        && response.getStatusCode() == HttpURLConnection.HTTP_OK
                                        && response.getMarkerShops() != null
                                        && response.getClusterShops() != null) {
                                    if (map != null) {
                                        // Whatever list MapSettings.matchClusterMarkers returns
                                        // for the response clusters and the current cluster
                                        // markers is drawn as new cluster markers.
                                        addClusterMarkers(
                                                MapSettings.matchClusterMarkers(
                                                        response.getClusterShops(),
                                                        new ArrayList<Marker>(),
                                                        clusterMarkers));

                                        // Shop markers are handled the same way; the returned
                                        // shops are added to shopMarkers and to the title lookup.
                                        addShopMarkers(
                                                MapSettings.matchShopMarkers(
                                                        response.getMarkerShops(),
                                                        new ArrayList<Marker>(),
                                                        shopMarkers));
                                        /* Focus for new points */
                                        if (firstLoad && myPosition != null && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                            // The first point to frame is the first cluster if
                                            // there is one, otherwise the first shop.
                                            double lat = 0;
                                            double lng = 0;
                                            if (!response.getClusterShops().isEmpty()) {
                                                lat = response.getClusterShops().get(0).getLatitude();
                                                lng = response.getClusterShops().get(0).getLongitude();
                                            } else if (!response.getMarkerShops().isEmpty()) {
                                                lat = response.getMarkerShops().get(0).getLatitude();
                                                lng = response.getMarkerShops().get(0).getLongitude();
                                            }
                                            // The bounds span the user's position and that one
                                            // point. For example, the user at (55.75, 37.6) and a
                                            // cluster at (55.8, 37.7) give corners (55.75, 37.6)
                                            // and (55.8, 37.7).
                                            LatLngBounds.Builder builder =
                                                    new LatLngBounds.Builder();
                                            builder.include(myPosition);
                                            builder.include(new LatLng(lat, lng));
                                            LatLngBounds bounds = builder.build();
                                            // Fits those bounds on a view the size of the whole
                                            // display, with the size_zoom_map dimension as
                                            // padding.
                                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                                    getContext().getResources().getDisplayMetrics().widthPixels,
                                                    getContext().getResources().getDisplayMetrics().heightPixels,
                                                    getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                                        }
                                        // Cleared after any accepted response while the map
                                        // exists, even when no camera move was possible because
                                        // the position or both lists were missing.
                                        firstLoad = false;
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A missing networkResponse means no HTTP answer came back, so the
                                // generic network error is shown.
                                if (error.networkResponse == null) {
                                    showNetworkError();
                                }
                                // Messages are then read from the shared ApiHelper.errorMessage:
                                // first the single message, then one toast per entry in the error
                                // list.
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
        // The request is tagged through the base fragment before it is queued.
        addRequestTag(markersRequest);
        ApiHelper.addToRequestQueue(markersRequest);
    }

    /**
     * Adds one marker per shop, titled with the shop id. The title is both the key into
     * shopsByMarkerId and the store id used when the marker is selected.
     */
    private void addShopMarkers(ArrayList<MarkerShop> markerShops) {
        if (markerShops != null && !markerShops.isEmpty()) {
            for (MarkerShop point : markerShops) {
                LatLng position = new LatLng(point.getLatitude(),
                        point.getLongitude());
                // The normal icon depends on the saved-item flag, numeric section id, integration
                // flag and open state, the same inputs the reset loops use.
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .title(point.getShopId())
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                MapSettings.getMarkerBitmap(
                                        getContext(),
                                        point.getSaveItemInStore(),
                                        Integer.valueOf(point.getSectionId()),
                                        point.getIntegrated1c(),
                                        point.getOpen()))));
                shopMarkers.add(marker);
                // A later shop with the same id replaces the earlier lookup entry, but both
                // markers stay in shopMarkers.
                shopsByMarkerId.put(marker.getTitle(), point);
            }
        }
    }

    /**
     * Adds one marker per cluster. It has the count as snippet and a bitmap built from the count,
     * and no title, so onMarkerClick never selects it.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> clusterShops) {
        if (clusterShops != null && !clusterShops.isEmpty()) {
            for (ClusterShop point : clusterShops) {
                LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
                // The count is passed as a string both to the snippet and to the bitmap builder.
                Marker cluster = map.addMarker(new MarkerOptions()
                        .position(position)
                        .snippet(point.getCount())
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                MapSettings.createClusterBitmap(
                                        getContext(),
                                        point.getCount()))));
                clusterMarkers.add(cluster);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment lives in the activity's FragmentManager, so it is looked up there and
        // removed, or it would stay in containerMap after this view is gone.
        MapFragment mapFragment =
                (MapFragment) getActivity().getFragmentManager()
                        .findFragmentById(R.id.containerMap);
        if (mapFragment != null) {
            // commitAllowingStateLoss lets the removal go through even if the activity state has
            // already been saved, where commit would throw.
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
