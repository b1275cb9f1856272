/*
 * Shows shops and shop clusters for the chosen categories on a Google map and lets the user pick
 * one shop for details or directions. onViewCreated adds a MapFragment whose onMapReady stores the
 * map and registers the listeners. Each camera move clears the selection and calls loadMarkers,
 * which asks the server for the visible region and adds the returned clusters and shops as
 * markers. A marker tap records the shop in selectedLat, selectedLng and selectedStoreId, which
 * the panel and navigation buttons then read. Shop markers and their MarkerShop data are linked
 * through the marker title, which holds the shop id.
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
import com.evterex.rest.GetMarkersObjectChildrenRequest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with the map as both the ready callback and the marker click listener, so
 * onMarkerClick only fires after onMapReady has run.
 */
public class MapObjectChildren extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private RelativeLayout storeLayout;
    private TextView titleView;
    private TextView addressView;
    private GoogleMap map;
    /**
     * Both are 0 when no shop is selected. onMarkerClick compares against them to ignore a second
     * tap on the same marker, and the navigation button passes them on.
     */
    private double selectedLat, selectedLng;
    /**
     * selectedStoreId is the tapped marker's title, which is the shop id, and it is null after a
     * map click. selectedCategories comes from the arguments and is sent with every marker
     * request.
     */
    private String selectedStoreId, selectedCategories;
    /**
     * Kept so each new load can cancel the request still in flight before it starts another.
     */
    private GetMarkersObjectChildrenRequest markersRequest;

    /**
     * Every marker here must have a markerShops entry under its title, or the icon reset loops
     * below get null and fail.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Cluster markers have no title, so they never enter markers or markerShops.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();
    /**
     * Keyed by shop id, the same text set as each shop marker's title in addMarkers.
     */
    private HashMap<String, MarkerShop> markerShops = new HashMap<>();
    /**
     * Cleared after the first response that has both lists and a ready map, so the camera fit
     * below is tried at most once.
     */
    private boolean firstLoad = true;

    /**
     * BaseFragment receives the layout to inflate.
     */
    public MapObjectChildren() {
        super(R.layout.fragment_map_object_children);
    }

    /**
     * The categories are stored under the key that onViewCreated reads back.
     */
    public static MapObjectChildren newInstance(String selectedCategories) {
        Bundle params = new Bundle();
        params.putString("selected_categories", selectedCategories);
        MapObjectChildren fragment = new MapObjectChildren();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            selectedCategories = extras.getString("selected_categories");
        }
        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        RelativeLayout layoutStore = (RelativeLayout) view.findViewById(R.id.layoutStore);
        ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);
        storeLayout = (RelativeLayout) view.findViewById(R.id.layoutStoreMap);
        titleView = (TextView) view.findViewById(R.id.titleStoreMap);
        addressView = (TextView) view.findViewById(R.id.addressStoreMap);

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);
        // The toggle below sets the same types. A false setting means the normal map.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // When the activity is finishing, no map is added, map stays null, and the buttons that
        // check map do nothing.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            // The map goes into the activity's fragment manager, not a child one, which is why
            // onDestroyView removes it by hand.
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            // onMapReady runs once the map is ready.
            mapFragment.getMapAsync(MapObjectChildren.this);
        }

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing if no location is known or the map is not ready yet. Otherwise it
                // zooms to street level, 16.
                LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
                if (myPosition != null) {
                    if (map != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
                    }
                }
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    // Each tap flips the saved setting and applies the matching map type and
                    // icons, so the next onViewCreated opens with the same type.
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
            public void onClick(View view) {
                // Opens details for the last tapped shop.
                addFragment(StoreDetailFragment.newInstance(selectedStoreId));
            }
        });

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the last tapped marker's position, which is 0, 0 after a map click or
                // camera move.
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
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);

        // Only showing the user's location and moving to it need a location permission. The map
        // click and camera listeners, which load the shops, are set either way.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zoom 5 gives a wide regional view. This camera animation also fires the camera
            // listener below, which makes the first load.
            map.setMyLocationEnabled(true);
            LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
            if (myPosition != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5));
            } else {
                map.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clear the selection and restore the default icons of all shop markers
                selectedStoreId = null;
                // Zeroing the position lets the next tap on the marker that was selected be
                // handled again.
                selectedLat = 0;
                selectedLng = 0;
                // The panel is hidden only when the slide-out ends, so the animation stays
                // visible.
                YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        storeLayout.setVisibility(View.GONE);
                    }
                }).playOn(storeLayout);
                // Each lookup relies on markerShops holding an entry for every marker title.
                for (Marker myMarker : markers) {
                    MarkerShop markerShop = markerShops.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
            }
        });

        // Runs on every camera move, including the animated ones started here and in loadMarkers,
        // so each move reloads markers for the new view.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                selectedLat = 0;
                selectedLng = 0;
                // Hides the panel at once, without the slide-out used on a map click.
                storeLayout.setVisibility(View.GONE);
                for (Marker myMarker : markers) {
                    MarkerShop markerShop = markerShops.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
                if (map != null) {
                    // The visible region's corners become the request's min and max bounds.
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(bounds, cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Markers without a title, such as clusters, are ignored, as is a tap on the marker
        // already selected.
        if (marker.getTitle() != null && (selectedLat != marker.getPosition().latitude || selectedLng != marker.getPosition().longitude)) {
            // Resets every shop to its normal icon before the tapped one gets the selected icon,
            // so only one marker looks selected.
            for (Marker myMarker : markers) {
                MarkerShop markerShop = markerShops.get(myMarker.getTitle());
                myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
            }
            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(storeLayout);
            // The tapped marker's section id and open state choose the highlighted bitmap.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(), Integer.valueOf(markerShops.get(marker.getTitle()).getSectionId()), markerShops.get(marker.getTitle()).getOpen())));
            selectedLat = marker.getPosition().latitude;
            selectedLng = marker.getPosition().longitude;
            selectedStoreId = marker.getTitle();

            // Show the store panel once the slide-out animation has started
            Handler handler = new Handler();
            // The 300 ms delay lets the 500 ms slide-out run for a while before the panel text
            // changes and it slides back in.
            handler.postDelayed(new Runnable() {
                public void run() {
                    storeLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp).duration(500).playOn(storeLayout);
                    titleView.setText(markerShops.get(marker.getTitle()).getShopTitle());
                    addressView.setText(markerShops.get(marker.getTitle()).getShopAddress());
                }
            }, 300);
        }
        // Returning true consumes the tap, so the map does not move its camera to the marker,
        // which would fire onCameraChange and clear this selection.
        return true;
    }

    /**
     * Sends the visible bounds, the zoom and, when known, the user's position, then adds the
     * returned clusters and shops to the map.
     */
    private void loadMarkers(LatLngBounds bounds, float zoom) {
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }
        Map<String, String> params = new HashMap<>();
        // Final so the response callback can use it for the first-load camera fit.
        final LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }
        params.put("lat_min", String.valueOf(bounds.southwest.latitude));
        params.put("lng_min", String.valueOf(bounds.southwest.longitude));
        params.put("lat_max", String.valueOf(bounds.northeast.latitude));
        params.put("lng_max", String.valueOf(bounds.northeast.longitude));
        params.put("zoom", String.valueOf(zoom));
        markersRequest = new GetMarkersObjectChildrenRequest(selectedCategories, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        // Both lists and the map are needed, and a failed check leaves firstLoad
                        // set for the next response.
                        if (response.getMarkerShops() != null && response.getClusterShops() != null && map != null) {
                            ArrayList<Marker> showCluster = new ArrayList<>();
                            ArrayList<Marker> showMarker = new ArrayList<>();
                            // Each list goes through a MapSettings helper together with the
                            // markers already on the map, and whatever it returns is added as new
                            // markers.
                            addClusters(MapSettings.matchClusterMarkers(response.getClusterShops(), showCluster, clusterMarkers));
                            addMarkers(MapSettings.matchShopMarkers(response.getMarkerShops(), showMarker, markers));
                            // On the first load, fit the camera to the user's position and the first result
                            if (firstLoad && myPosition != null
                                    && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                // The first cluster wins over the first shop, so with clusters at
                                // (10, 20) and shops at (30, 40), the bounds cover the user and
                                // (10, 20).
                                double lat = 0, lng = 0;
                                if (!response.getClusterShops().isEmpty()) {
                                    lat = response.getClusterShops().get(0).getLatitude();
                                    lng = response.getClusterShops().get(0).getLongitude();
                                } else if (!response.getMarkerShops().isEmpty()) {
                                    lat = response.getMarkerShops().get(0).getLatitude();
                                    lng = response.getMarkerShops().get(0).getLongitude();
                                }
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(myPosition);
                                builder.include(new LatLng(lat, lng));
                                LatLngBounds bounds = builder.build();
                                // Fits the camera to the user and the first cluster, or the first
                                // shop when there are no clusters (with neither, the camera stays
                                // on the user), across the full screen, with
                                // R.dimen.size_zoom_map as padding on each side.
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                            }
                            // Set even when myPosition was null, so the fit is not tried again on
                            // later responses.
                            firstLoad = false;
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley leaves networkResponse null when no HTTP reply came back. Both
                // ApiHelper.errorMessage texts are shown as toasts as well.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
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
        // The request is tagged through BaseFragment before it is queued.
        addRequestTag(markersRequest);
        ApiHelper.addToRequestQueue(markersRequest);
    }

    /**
     * Null or empty input adds nothing. Each shop marker is recorded in markers and markerShops
     * under the marker's title, so the icon loops can find it.
     */
    private void addMarkers(ArrayList<MarkerShop> markerShops) {
        // The parameter hides the field of the same name, so the field is written as
        // this.markerShops.
        if (markerShops != null) {
            if (!markerShops.isEmpty()) {
                for (MarkerShop markerShop : markerShops) {
                    LatLng position = new LatLng(markerShop.getLatitude(), markerShop.getLongitude());
                    // The title is the shop id. The section id must be numeric text, or
                    // Integer.valueOf throws NumberFormatException.
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title(markerShop.getShopId())
                            .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen()))));
                    markers.add(marker);
                    this.markerShops.put(marker.getTitle(), markerShop);
                }
            }
        }
    }

    /**
     * Null or empty input adds nothing. Each cluster shows its count in its bitmap and snippet,
     * and it has no title, so marker taps and the icon reset loops skip it.
     */
    private void addClusters(ArrayList<ClusterShop> clusterShops) {
        if (clusterShops != null) {
            if (!clusterShops.isEmpty()) {
                for (ClusterShop clusterShop : clusterShops) {
                    LatLng position = new LatLng(clusterShop.getLatitude(), clusterShop.getLongitude());
                    Marker cluster = map.addMarker(new MarkerOptions()
                            .position(position)
                            .snippet(clusterShop.getCount())
                            .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(), clusterShop.getCount()))));
                    clusterMarkers.add(cluster);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map was added to the activity's fragment manager, so it would outlive this view
        // without this removal. commitAllowingStateLoss lets the removal commit even after the
        // activity's state has been saved.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (mapFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
