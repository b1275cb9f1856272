/*
 * Shows the shops found for a search category on a Google map and, for a tapped shop, a sliding
 * panel with its category results. onViewCreated reads the title argument, builds map options from
 * the stored map type and adds a MapFragment whose map arrives in onMapReady. There the listeners
 * are installed, and every camera change calls loadMarkers with the visible bounds and zoom,
 * adding cluster and shop markers. A marker click highlights the shop and, after a short delay,
 * chains requestStoreDetails into loadCategorySearch, which fills and shows the panel. The
 * selected shop fields, the marker list and markerShopsById are shared by all these callbacks, and
 * nothing map-related runs before onMapReady.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.SearchCategoryMapAdapter;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.rest.GetCategorySearchMapRequest;
import com.evterex.rest.GetMarkersSearchCategoryRequest;
import com.evterex.rest.GetStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.MapSettings;
import com.evterex.utils.ReceiveLocation;
import com.evterex.view.ListViewPageableMaxHeight;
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
import java.util.Locale;
import java.util.Map;

public class MapSearchCategoryFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Position of the highlighted marker, used by the navigation button and by onMarkerClick to
     * ignore a second click on the same marker. Map taps and camera changes reset it to 0.0.
     */
    private double selectedLat;
    private double selectedLng;
    /**
     * Shop id, which is also the marker title, of the highlighted marker. Row clicks open it, and
     * the delayed details request runs only while it still matches. A map tap sets it to null.
     */
    private String selectedShopId;
    /**
     * Null until onMapReady, which is why the button handlers check it.
     */
    private GoogleMap map;
    /**
     * Read from the "title_category" argument and sent as the query for both markers and category
     * search.
     */
    private String titleCategory;
    /**
     * Bottom panel with the shop header, distance and category list. It is hidden on map taps and
     * camera changes, and shown when category results arrive.
     */
    private RelativeLayout mapCategoryLayout;
    private SearchCategoryMapAdapter adapter;
    private ListViewPageableMaxHeight categoryList;
    private TextView nameHeaderView;
    private TextView distanceView;
    /**
     * Latest markers request, kept so the next camera change can cancel it before sending a new
     * one.
     */
    private GetMarkersSearchCategoryRequest markersRequest;
    /**
     * Shop markers added by addShopMarkers. Each has a shop id as its title and is reset to its
     * normal icon whenever the selection is cleared.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Cluster markers added by addClusterMarkers, handed to MapSettings.matchClusterMarkers with
     * each new response.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();
    /**
     * Shop id to MarkerShop lookup, used to rebuild marker icons and to get the title for the
     * details panel. Putting an id that is already present replaces its entry.
     */
    private HashMap<String, MarkerShop> markerShopsById = new HashMap<>();
    // Camera is fitted to the user and the nearest result only on the first markers response
    private boolean shouldFitCamera = true;


    public MapSearchCategoryFragment(){
        // The layout resource is passed to BaseFragment, which inflates it.
        super(R.layout.fragmnet_map_search_category);
    }

    /**
     * The title is stored under "title_category", the key onViewCreated reads back. A fragment
     * built with the bare constructor has no arguments, so titleCategory stays null.
     */
    public static MapSearchCategoryFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title_category", title);
        MapSearchCategoryFragment fragment = new MapSearchCategoryFragment();
        fragment.setArguments(args);
        return fragment;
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
                tracker.setScreenName(this.getResources().getString(R.string.search_categories_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        Bundle args = getArguments();
        if (args != null) {
            this.titleCategory = args.getString("title_category");
        }
        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        ImageView navigationButton = (ImageView) view.findViewById(R.id.navigation);
        ImageView locationButton = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapTypeButton = (ImageView) view.findViewById(R.id.mapType);
        mapCategoryLayout = (RelativeLayout) view.findViewById(R.id.layoutMapCategory);
        categoryList = (ListViewPageableMaxHeight) view.findViewById(R.id.listCategoryMap);
        nameHeaderView = (TextView) view.findViewById(R.id.nameHeader);
        distanceView = (TextView) view.findViewById(R.id.distanceStore);
        final GoogleMapOptions options = new GoogleMapOptions() ;
        options.h(false)
                .g(false)
                .j(false);
        // The stored map type is applied to the options before the map exists, so the map opens in
        // that type. false means a normal map with the satellite button and the plain back icon.
        // true means hybrid with the relief button and the seller back icon.
        if (!SessionManager.getMapType()) {
            mapTypeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapTypeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // While the activity is finishing no map is created, so onMapReady never runs and map
        // stays null. The MapFragment goes into the activity's fragment manager, which is why
        // onDestroyView removes it by hand.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fm = getActivity().getFragmentManager();
            fm.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }
        // Zooms to level 16 on the current location. It does nothing if no location is known or
        // the map is not ready yet.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng latLng = ReceiveLocation.getCurrentLocation(getActivity());
                if (latLng != null) {
                    if (map != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
                    }
                }
            }
        });
        // The stored preference, the map and both icons are switched together. Taps before the map
        // is ready are ignored, so the stored type never changes without the map changing too.
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapTypeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
                    }
                }
            }
        });
        // Every row opens the details of the selected shop, not of the tapped row, since the
        // position argument is not used.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                addFragment(StoreDetailFragment.newInstance(selectedShopId));
            }
        });
        // Opens directions to the highlighted marker. When nothing is selected these coordinates
        // are 0.0.
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);
        // Only the my-location layer and the start at the user's position need a location
        // permission. The map-click and camera-change listeners are installed either way, as
        // loadMarkers is called only from the camera listener.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            LatLng latLng = ReceiveLocation.getCurrentLocation(getActivity());
            if (latLng != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
            }else{
                map.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The id is cleared here, so a details request still waiting in onMarkerClick's
                // delay is dropped.
                selectedShopId = null;
                selectedLat = 0.0;
                selectedLng = 0.0;
                // The panel slides out over 500 ms and is set to GONE only when the animation
                // ends, so the slide stays visible.
                YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mapCategoryLayout.setVisibility(View.GONE);
                    }
                }).playOn(mapCategoryLayout);
                // Every shop marker gets its normal icon back. sectionId is parsed with
                // Integer.valueOf, so text that is not a number throws NumberFormatException.
                for (Marker marker : markers) {
                    MarkerShop markerShop = markerShopsById.get(marker.getTitle());
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
            }
        });
        // Also fires for the camera animations started in onMapReady and in the first markers
        // response, so those moves load markers too. Only the coordinates are cleared here;
        // selectedShopId is left as it is.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                selectedLat = 0.0;
                selectedLng = 0.0;
                // Hidden at once, without the slide-out animation used for map taps.
                mapCategoryLayout.setVisibility(View.GONE);
                for (Marker marker : markers) {
                    MarkerShop markerShop = markerShopsById.get(marker.getTitle());
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
                if (map != null) {
                    // The visible region is read after the move, so markers are requested for
                    // exactly what is on screen.
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(titleCategory, bounds, cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTitle() != null) {
            if (selectedLat != marker.getPosition().latitude || selectedLng != marker.getPosition().longitude) {
                for (Marker m : markers) {
                    MarkerShop markerShop = markerShopsById.get(m.getTitle());
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
                // The panel slides out so the previous shop's results leave before the new ones
                // come in. It is not set to GONE here, and loadCategorySearch slides it back in.
                YoYo.with(Techniques.SlideOutDown).duration(500).playOn(mapCategoryLayout);
                // The selected icon depends only on the section id and the open flag.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(), Integer.valueOf(markerShopsById.get(marker.getTitle()).getSectionId()), markerShopsById.get(marker.getTitle()).getOpen())));
                selectedLat = marker.getPosition().latitude;
                selectedLng = marker.getPosition().longitude;
                selectedShopId = marker.getTitle();
                // Copied into finals so the delayed runnable sees this click's shop even after the
                // fields change.
                final String shopId = marker.getTitle();
                final String shopTitle = markerShopsById.get(marker.getTitle()).getShopTitle();
                // The 300 ms delay lets the slide-out animation start before the details request.
                // It is made only if this shop is still the selected one, so a map tap or another
                // marker click within that time drops it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shopId.equals(selectedShopId)) {
                            requestStoreDetails(shopId, shopTitle);
                        }
                    }
                }, 300);
            }
        }
        return true;
    }

    /**
     * Fetches the store only to get its distance, then passes the distance and the title to
     * loadCategorySearch. The user's coordinates are added only when a location is known. A null
     * response, a status other than 200 or a null store leaves the panel hidden.
     */
    private void requestStoreDetails(final String shopId, final String title) {
        Map<String, String> params = new HashMap<>();
        LatLng latLng = ReceiveLocation.getCurrentLocation(getActivity());
        if (latLng != null) {
            params.put("lat", String.valueOf(latLng.latitude));
            params.put("lng", String.valueOf(latLng.longitude));
        }
        GetStoreRequest request = new GetStoreRequest(
                SessionManager.getToken(),
                shopId,
                params,
                false,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null) {
                            if (response.getStatusCode() == 200) {
                                if (response.getStore() != null) {
                                    loadCategorySearch(shopId, titleCategory, title, response.getStore().getDistance());
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is shown only when there was no response at all. The
                        // message and each entry of errors in ApiHelper.errorMessage are then
                        // shown as separate toasts when they are not null.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }
                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String message = ApiHelper.errorMessage.getMessage();
                            showToast(message);
                        }
                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String message : ApiHelper.errorMessage.getErrors()) {
                                showToast(message);
                            }
                        }
                    }
                }
        );
        // The request is tagged through BaseFragment before it goes onto the shared queue.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Searches the category query within one shop. On status 200 with a non-empty category list it
     * fills the list, the header and the distance, then shows the panel. An empty or null list
     * leaves the panel hidden.
     */
    private void loadCategorySearch (final String shopId, String query, final String title, final String distance) {
        GetCategorySearchMapRequest request = new GetCategorySearchMapRequest(
                SessionManager.getToken(),
                query,
                shopId,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null) {
                            if (response.getStatusCode() == 200) {
                                if (response.getCategories() != null && !response.getCategories().isEmpty()) {
                                    adapter = new SearchCategoryMapAdapter(getContext(), R.layout.item_search_category, response.getCategories());
                                    categoryList.setAdapter(adapter);
                                    // The concatenation always gives a String, including the text
                                    // "null" when title is null.
                                    String name = "" + title;
                                    nameHeaderView.setText(name);
                                    // An empty distance leaves the previous text in place.
                                    // Otherwise it is parsed and formatted to two decimals in the
                                    // default locale before the suffix: "1.5" becomes "1.50", or
                                    // "1,50" where a comma is the decimal separator.
                                    if (!"".equals(distance)) {
                                        double distanceResult = Double.valueOf(distance);
                                        String distanceStore = String.format(Locale.getDefault(),"%.2f",distanceResult) + getContext().getResources().getString(R.string.distance);
                                        distanceView.setText(distanceStore);
                                    }
                                    // Made visible first so the slide-in animation plays on a
                                    // shown view.
                                    mapCategoryLayout.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.SlideInUp).duration(500).playOn(mapCategoryLayout);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }
                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String message = ApiHelper.errorMessage.getMessage();
                            showToast(message);
                        }
                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String message : ApiHelper.errorMessage.getErrors()) {
                                showToast(message);
                            }
                        }
                    }
                }
        );
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Requests markers for the visible region. Any earlier request still pending is cancelled
     * first, so only the latest camera position's response adds markers. The southwest corner
     * gives the minimum bounds and the northeast corner the maximum: a view from (55.5, 37.3) to
     * (55.9, 37.9) sends lat_min 55.5, lng_min 37.3, lat_max 55.9 and lng_max 37.9. zoom is sent
     * as float text such as "12.5".
     */
    private void loadMarkers(String query, LatLngBounds bounds, float zoom) {
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }
        Map<String, String> options = new HashMap<>();
        // Captured once as a final so the response can fit the camera to where the user was when
        // the request was sent.
        final LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            options.put("lat", String.valueOf(myPosition.latitude));
            options.put("lng", String.valueOf(myPosition.longitude));
        }
        options.put("lat_min", String.valueOf(bounds.southwest.latitude));
        options.put("lng_min", String.valueOf(bounds.southwest.longitude));
        options.put("lat_max", String.valueOf(bounds.northeast.latitude));
        options.put("lng_max", String.valueOf(bounds.northeast.longitude));
        options.put("zoom", String.valueOf(zoom));
        markersRequest = new GetMarkersSearchCategoryRequest(
                SessionManager.getToken(),
                query,
                options,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            // Markers are added only when both lists are present and the map is
                            // ready.
                            if (response.getMarkerShops() != null && response.getClusterShops() != null) {
                                if (map != null) {
                                    // Fresh lists are passed to the MapSettings matchers together
                                    // with the current marker lists. Only the entries they return
                                    // are turned into new markers.
                                    ArrayList<Marker> markerList = new ArrayList<>();
                                    ArrayList<Marker> shopMarkerList = new ArrayList<>();
                                    ArrayList<ClusterShop> clusterList = MapSettings.matchClusterMarkers(response.getClusterShops(), markerList, clusterMarkers);
                                    addClusterMarkers(clusterList);
                                    ArrayList<MarkerShop> shopList = MapSettings.matchShopMarkers(response.getMarkerShops(), shopMarkerList, markers);
                                    addShopMarkers(shopList);
                                    // Runs only on the first successful response. The nearest
                                    // point is the first cluster, or the first shop if there are
                                    // no clusters. If both lists are empty the camera stays on
                                    // the user.
                                    if (shouldFitCamera && myPosition != null && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                        double latNearest = 0.0;
                                        double lngNearest = 0.0;
                                        if (!response.getClusterShops().isEmpty()) {
                                            latNearest = response.getClusterShops().get(0).getLatitude();
                                            lngNearest = response.getClusterShops().get(0).getLongitude();
                                        } else if (!response.getMarkerShops().isEmpty()) {
                                            latNearest = response.getMarkerShops().get(0).getLatitude();
                                            lngNearest = response.getMarkerShops().get(0).getLongitude();
                                        }
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(myPosition);
                                        builder.include(new LatLng(latNearest, lngNearest));
                                        LatLngBounds cameraBounds = builder.build();
                                        // The map is assumed to fill the display, using its width
                                        // and height in pixels, with size_zoom_map as padding
                                        // around both points.
                                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                                    }
                                    // Cleared after the first response that reaches this point,
                                    // even when no fit was made because no location was known or
                                    // both lists were empty.
                                    shouldFitCamera = false;
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }
                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String message = ApiHelper.errorMessage.getMessage();
                            showToast(message);
                        }
                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String message : ApiHelper.errorMessage.getErrors()) {
                                showToast(message);
                            }
                        }
                    }
                }
        );
        addRequestTag(markersRequest);
        ApiHelper.addToRequestQueue(markersRequest);
    }

    /**
     * Requires a ready map, since it is called only from the markers response after the null
     * check. The shop id becomes the marker title, so every later lookup in markerShopsById goes
     * through marker.getTitle().
     */
    private void addShopMarkers(ArrayList<MarkerShop> markerShops) {
        if (markerShops != null && !markerShops.isEmpty()) {
            for (MarkerShop markerShop : markerShops) {
                LatLng shopLocation = new LatLng(markerShop.getLatitude(), markerShop.getLongitude());
                Marker shopMarker = map.addMarker(
                        new MarkerOptions()
                                .position(shopLocation)
                                .title(markerShop.getShopId())
                                .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen()))));
                markers.add(shopMarker);
                markerShopsById.put(shopMarker.getTitle(), markerShop);
            }
        }
    }

    /**
     * The count is stored as the snippet and drawn into the icon. No title is set, which is how
     * onMarkerClick tells clusters apart from shops.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> clusterShops) {
        if (clusterShops != null && !clusterShops.isEmpty()) {
            for (ClusterShop clusterShop : clusterShops) {
                LatLng clusterLocation = new LatLng(clusterShop.getLatitude(), clusterShop.getLongitude());
                Marker clusterMarker = map.addMarker(
                        new MarkerOptions()
                                .position(clusterLocation)
                                .snippet(clusterShop.getCount())
                                .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(), clusterShop.getCount()))));
                clusterMarkers.add(clusterMarker);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment fragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (fragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
