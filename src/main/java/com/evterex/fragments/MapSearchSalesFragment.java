/*
 * Shows the results of a text search on a map. Shop and cluster markers are fetched for the
 * visible region each time the camera moves, and tapping a shop marker opens a bottom panel
 * listing that shop's matching sales, which load page by page as the list scrolls. onViewCreated
 * reads the search text, wires the buttons and adds a MapFragment; its onMapReady callback
 * installs the marker, map-click and camera listeners, and only the camera listener calls
 * loadMarkers. onMarkerClick stores the selected position and shop id in fields that the map
 * click, the camera listener and a delayed runnable also read or clear. loadSalesMap resets paging
 * for the chosen shop, then onLoadMore and loadSalesPage append later pages to the same list the
 * adapter shows.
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
import com.evterex.adapters.SearchSalesMapAdapter;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.object.Sale;
import com.evterex.rest.GetMarkersSearchSalesRequest;
import com.evterex.rest.GetSalesStoreMapRequest;
import com.evterex.rest.GetSalesStorePageCountRequest;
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
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapSearchSalesFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, Paginate.Callbacks {

    /**
     * Read from the "search_text" argument and passed unchanged to every marker and sales request;
     * it stays null when the fragment has no arguments.
     */
    private String searchText;

    /**
     * Null until onMapReady runs; the button handlers check it before use, and the map-based
     * callbacks only run once it is set.
     */
    private GoogleMap googleMap;
    /**
     * Holds the latest marker request so the next loadMarkers call can pass it to
     * ApiHelper.cancelRequest before sending a new one for the new viewport.
     */
    private GetMarkersSearchSalesRequest markersRequest;

    /**
     * Shop markers added to the map; each title is the shop id, which is the key into
     * shopsByMarkerId, and the list is handed to MapSettings.matchShopMarkers with each new
     * response.
     */
    private ArrayList<Marker> shopMarkers = new ArrayList<>();
    /**
     * Cluster markers carry no title, only the count as snippet, so onMarkerClick ignores them and
     * the icon reset loops never touch them.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();

    /**
     * Set to the very list object given to the adapter in loadSalesMap, so later pages appended
     * here in loadSalesPage show after notifyDataSetChanged.
     */
    private ArrayList<Sale> sales;

    /**
     * Filled in addShopMarkers under the key shopMarker.getTitle(). The icon reset loops look up every
     * entry of shopMarkers here, so each marker added to shopMarkers must also be put in this map.
     */
    private HashMap<String, MarkerShop> shopsByMarkerId = new HashMap<>();

    /**
     * Position of the selected shop marker, with 0/0 meaning no selection. onMarkerClick compares
     * a tapped marker against it, and the navigation button passes it on as is.
     */
    private double selectedLat;
    private double selectedLng;
    /**
     * Shop whose sales the panel shows or is about to show. The delayed load in onMarkerClick and
     * onLoadMore read it, and a map tap clears it, while a camera move leaves it set.
     */
    private String selectedShopId;

    /**
     * True until the first marker response arrives while the map exists; only that response may
     * move the camera to fit the user and a result.
     */
    private boolean firstMarkersLoad = true;

    private ListViewPageableMaxHeight salesList;
    private SearchSalesMapAdapter adapter;
    private RelativeLayout infoLayout;
    private TextView nameText;
    private TextView distanceText;
    /**
     * True while a later sales page is being requested; Paginate reads it through isLoading so it
     * does not ask for a second page at the same time.
     */
    private boolean loading;
    /**
     * Pages are 1-based. Each shop's first sales response sets pageCount, 1 unless it reports more.
     */
    private int page = 1;
    /**
     * Zero until the first sales response for a shop sets it.
     */
    private int pageCount = 0;

    public MapSearchSalesFragment() {
        // The layout id is handed to BaseFragment, which is expected to inflate it before
        // onViewCreated looks up the views.
        super(R.layout.fragment_map_search_sales);
    }

    /**
     * Stores the search text in the arguments bundle so onViewCreated can read it back under the
     * same "search_text" key.
     */
    public static MapSearchSalesFragment newInstance(String textSearch) {
        Bundle params = new Bundle();
        params.putString("search_text", textSearch);

        MapSearchSalesFragment fragment = new MapSearchSalesFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen view is sent only when analytics is on and the application has a tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.search_marketing_campaign_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            searchText = bundle.getString("search_text");
        }

        final ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);

        salesList = (ListViewPageableMaxHeight) view.findViewById(R.id.listSearchSalesMap);
        infoLayout = (RelativeLayout) view.findViewById(R.id.layoutSearchMapSales);
        nameText = (TextView) view.findViewById(R.id.nameHeader);
        distanceText = (TextView) view.findViewById(R.id.distanceStore);

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);
        // The stored map type preference picks both the starting map type and the icons: false
        // gives a normal map with the satellite button, true gives a hybrid map with the relief
        // button and the other back icon.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // The map fragment is not added while the activity is finishing; otherwise getMapAsync
        // delivers the map to onMapReady later.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres at zoom 16 on the current location; nothing happens if there is no
                // location yet or the map is not ready.
                LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
                if (myPosition != null && googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
                }
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored preference and applies it to the live map and both icons at
                // once, so the next onViewCreated starts with the same type; taps before the map
                // is ready are ignored.
                if (googleMap != null) {
                    if (!SessionManager.getMapType()) {
                        SessionManager.setMapType(true);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
                    } else {
                        SessionManager.setMapType(false);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
                        buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
                    }
                }
            }
        });

        salesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen of the tapped sale, looked up by list position in the
                // adapter that loadSalesMap set.
                addFragment(SaleDetailFragment.newInstance(adapter.getSale(position).getId()));
            }
        });

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected shop's coordinates to the directions screen; after a map tap
                // or camera move they are 0/0.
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
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);

        // The listeners below are set outside the permission check, so markers load whether or not
        // location is allowed.
        this.googleMap.getUiSettings().a(false);
        // Only the my-location layer and the start at the user's position need a location
        // permission. The map click and camera change listeners are set either way, as
        // loadMarkers is only called from the camera listener.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);

            LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
            if (myPosition != null) {
                // Starts at zoom 5 around the user when a location is known, otherwise only sets
                // zoom 5 where the camera already is.
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5));
            } else {
                this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing selectedShopId here makes a delayed sales load from a recent marker tap
                // drop itself.
                selectedShopId = null;
                selectedLat = 0;
                selectedLng = 0;
                // The panel is hidden only when the slide-out ends, so it animates away instead of
                // vanishing.
                YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        infoLayout.setVisibility(View.GONE);
                    }
                }).playOn(infoLayout);

                // Gives every shop marker its normal icon back, which removes the highlight from
                // the one that was selected; each marker must have an entry in shopsByMarkerId.
                for (Marker myMarker : shopMarkers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                            markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }
            }
        });

        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A camera move hides the panel at once and clears the stored position, so tapping
                // the same marker again counts as a new selection.
                selectedLat = 0;
                selectedLng = 0;

                infoLayout.setVisibility(View.GONE);

                // Same icon reset as on a map tap, so no marker stays highlighted after the panel
                // is hidden.
                for (Marker myMarker : shopMarkers) {
                    MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                    myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                            markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
                }

                // Each camera change requests markers for the new visible bounds and zoom, and
                // loadMarkers cancels the request still pending from the previous move.
                if (MapSearchSalesFragment.this.googleMap != null) {
                    LatLngBounds bounds = MapSearchSalesFragment.this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(searchText, bounds, cameraPosition.zoom);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker counts as a new selection when its position differs from the stored selection.
        // Markers whose title is null are ignored.
        if (marker.getTitle() != null && (selectedLat != marker.getPosition().latitude || selectedLng != marker.getPosition().longitude)) {
            // All shop markers get their normal icon first, so at most one keeps the selected icon
            // set just below.
            for (Marker myMarker : shopMarkers) {
                MarkerShop markerShop = shopsByMarkerId.get(myMarker.getTitle());
                myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(),
                        markerShop.getSaveItemInStore(), Integer.valueOf(markerShop.getSectionId()), markerShop.getIntegrated1c(), markerShop.getOpen())));
            }

            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(infoLayout);
            // The selected icon uses the shop's section id, which must be a numeric string because
            // Integer.valueOf throws NumberFormatException otherwise, and its open flag.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(),
                    Integer.valueOf(shopsByMarkerId.get(marker.getTitle()).getSectionId()), shopsByMarkerId.get(marker.getTitle()).getOpen())));
            selectedLat = marker.getPosition().latitude;
            selectedLng = marker.getPosition().longitude;
            // The title is the shop id given in addShopMarkers, so it doubles as the key for
            // shopsByMarkerId and the id sent to the sales request.
            selectedShopId = marker.getTitle();
            final String shopId = marker.getTitle();

            // The delay lets the slide-out start before the panel is refilled. The runnable loads
            // this shop only if it is still the selected one, so a newer selection or a map tap
            // made within 300 ms drops it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shopId.equals(selectedShopId)) {
                        loadSalesMap(shopId, searchText);
                    }
                }
            }, 300);
        }

        // Returning true marks the tap as handled, so the map does not run its default marker
        // behaviour of centring the camera and opening an info window.
        return true;
    }

    /**
     * Loads the first sales page of one shop for the search text, and on a non-empty 200 reply
     * builds a new adapter, resets paging and fills and slides in the panel.
     */
    private void loadSalesMap(String shopId, String textSearch) {
        Map<String, String> params = new HashMap<>();
        // The user's location is sent when known, which the reply uses to fill each sale's
        // distance.
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetSalesStoreMapRequest request = new GetSalesStoreMapRequest(SessionManager.getToken(), textSearch, shopId, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // A null reply, a status other than 200, an empty sales list or a detached
                // fragment all leave the panel hidden and the paging fields unchanged.
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getSales() != null && !response.getSales().isEmpty()) {
                            if (getActivity() != null) {
                                sales = response.getSales();
                                // The adapter receives the same list object stored in sales, which
                                // is what lets loadSalesPage append to it.
                                adapter = new SearchSalesMapAdapter(getActivity(), getContext(), R.layout.item_map_search_sales, response.getSales());
                                salesList.setAdapter(adapter);
                                // The new list starts again at page 1, of one page unless the
                                // server reports more.
                                page = 1;
                                pageCount = 1;
                                // pages arrives as a string. Paging is only attached when there is
                                // more than one page.
                                if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                    pageCount = Integer.valueOf(response.getPages());

                                    // For example, pages "4" gives pageCount 4 and attaches paging
                                    // to the list, so scrolling to the end calls onLoadMore.
                                    Paginate.with(salesList, MapSearchSalesFragment.this).addLoadingListItem(true).build();
                                }

                                // The header comes from the first sale, since every sale in this
                                // reply belongs to the one requested shop.
                                String nameHeader = "" + sales.get(0).getShopTitle();

                                nameText.setText(nameHeader);
                                // An empty distance skips the label. Otherwise the value is shown
                                // with two decimals in the default locale plus the unit string, so
                                // "1.5" becomes "1.50" followed by that unit.
                                if (!"".equals(sales.get(0).getDistance())) {
                                    double distance = Double.valueOf(sales.get(0).getDistance());

                                    String distanceLabel = String.format(Locale.getDefault(), "%.2f", distance) + getContext().getResources().getString(R.string.distance);

                                    distanceText.setText(distanceLabel);
                                }
                                // The panel must be visible before the slide-in starts, because
                                // the map click hides it with GONE after sliding it out.
                                infoLayout.setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.SlideInUp).duration(500).playOn(infoLayout);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no reply was received at all. The messages from
                // ApiHelper.errorMessage are still shown after the network error.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorMessage = ApiHelper.errorMessage.getMessage();
                    showToast(errorMessage);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Asks for one later page of the same shop's sales with the page number as a string, plus the
     * user's location when known, and appends the results to the shown list.
     */
    private void loadSalesPage(String shopId, String textSearch, String page) {
        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetSalesStorePageCountRequest request = new GetSalesStorePageCountRequest(SessionManager.getToken(), textSearch, shopId, params, page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            if (response.getSales() != null && !response.getSales().isEmpty()) {
                                // Appending to the shared list and notifying the adapter grows the
                                // list in place, keeping the scroll position and the items already
                                // shown.
                                sales.addAll(response.getSales());

                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A failed page is asked for again on the next scroll.
                            MapSearchSalesFragment.this.page--;
                        }
                        // loading is cleared whenever the page request ends.
                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error the page number is rolled back and loading cleared, as for a failed
                // reply, so the same page is asked for on the next scroll.
                MapSearchSalesFragment.this.page--;
                loading = false;
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorMessage = ApiHelper.errorMessage.getMessage();
                    showToast(errorMessage);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Requests shop and cluster markers for the visible rectangle, sent as southwest minima and
     * northeast maxima, with the zoom as a float string such as "5.0".
     */
    private void loadMarkers(final String textSearch, LatLngBounds bounds, float zoom) {
        // Cancelling the previous request first means a burst of camera moves leaves only the
        // request for the latest viewport.
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }

        Map<String, String> params = new HashMap<>();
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

        markersRequest = new GetMarkersSearchSalesRequest(SessionManager.getToken(), textSearch, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        // Both marker lists must be present and the map must exist; otherwise the
                        // reply is dropped and firstMarkersLoad stays true.
                        if (response.getMarkerShops() != null && response.getClusterShops() != null) {
                            if (googleMap != null) {
                                ArrayList<Marker> showCluster = new ArrayList<>();
                                ArrayList<Marker> showMarker = new ArrayList<>();

                                // Both matching calls get the new results, an empty list and the
                                // markers already on the map, and only the entries they return are
                                // drawn as new markers.
                                ArrayList<ClusterShop> matchClusterList = MapSettings.matchClusterMarkers(response.getClusterShops(), showCluster, clusterMarkers);
                                addClusterMarkers(matchClusterList);

                                ArrayList<MarkerShop> matchShopList = MapSettings.matchShopMarkers(response.getMarkerShops(), showMarker, shopMarkers);
                                addShopMarkers(matchShopList);

                                // On the first load, fit the camera to the user's position and the first result
                                if (firstMarkersLoad) {
                                    // The camera is only fitted when the user's location is known
                                    // and at least one list has a result.
                                    if (myPosition != null && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                        // If both result lists are empty, the camera stays on
                                        // the user.
                                        double latitude = 0;
                                        double longitude = 0;
                                        // The first cluster wins over the first shop. For example,
                                        // with the user at 55.7, 37.6 and the first cluster at
                                        // 59.9, 30.3, the bounds span both points.
                                        if (!response.getClusterShops().isEmpty()) {
                                            latitude = response.getClusterShops().get(0).getLatitude();
                                            longitude = response.getClusterShops().get(0).getLongitude();
                                        } else if (!response.getMarkerShops().isEmpty()) {
                                            latitude = response.getMarkerShops().get(0).getLatitude();
                                            longitude = response.getMarkerShops().get(0).getLongitude();
                                        }

                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(myPosition);
                                        builder.include(new LatLng(latitude, longitude));
                                        LatLngBounds myBounds = builder.build();

                                        // The bounds are fitted into the full screen width and
                                        // height with the size_zoom_map dimension as padding, so
                                        // both points stay clear of the edges.
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(myBounds, getContext().getResources().getDisplayMetrics().widthPixels,
                                                getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                                    }
                                }

                                // Cleared even when no fit was attempted, so later camera moves
                                // never refit the view and the user's own panning is kept.
                                firstMarkersLoad = false;
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorMessage = ApiHelper.errorMessage.getMessage();
                    showToast(errorMessage);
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
     * Adds one map marker for each shop in the list, with the shop id as title, and records it in
     * both shopMarkers and shopsByMarkerId so the icon reset loops can find it.
     */
    private void addShopMarkers(ArrayList<MarkerShop> matchShopList) {
        if (matchShopList != null && !matchShopList.isEmpty()) {
            for (MarkerShop marker : matchShopList) {
                LatLng position = new LatLng(marker.getLatitude(), marker.getLongitude());

                Marker shopMarker = googleMap.addMarker(new MarkerOptions().position(position).title(marker.getShopId()).icon(BitmapDescriptorFactory.fromBitmap(
                        MapSettings.getMarkerBitmap(getContext(), marker.getSaveItemInStore(), Integer.valueOf(marker.getSectionId()), marker.getIntegrated1c(), marker.getOpen()))));
                shopMarkers.add(shopMarker);
                shopsByMarkerId.put(shopMarker.getTitle(), marker);
            }
        }
    }

    /**
     * Adds one marker for each cluster with its count as snippet and a bitmap drawn from that
     * count, and keeps it in clusterMarkers for the next match.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> clusterList) {
        if (clusterList != null && !clusterList.isEmpty()) {
            for (ClusterShop marker : clusterList) {
                LatLng position = new LatLng(marker.getLatitude(), marker.getLongitude());
                // No title is set, which is what makes onMarkerClick skip cluster taps.
                Marker cluster = googleMap.addMarker(new MarkerOptions().position(position).snippet(marker.getCount()).icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(), marker.getCount()))));
                clusterMarkers.add(cluster);
            }
        }
    }

    /**
     * The page is incremented before the bound check. With pageCount 3, calls load pages 2 and 3.
     * A further call loads nothing and leaves page and loading as they were.
     */
    @Override
    public void onLoadMore() {
        loading = true;
        page++;
        if (page <= pageCount) {
            // Requests the next page for selectedShopId, the shop whose sales fill the panel.
            loadSalesPage(selectedShopId, searchText, String.valueOf(page));
        } else {
            page--;
            loading = false;
        }
    }

    @Override
    public boolean isLoading() {
        // Paginate uses this to avoid calling onLoadMore again while a page request is still
        // pending.
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // For example, with pageCount 3 this turns true once page reaches 3, and then Paginate
        // stops asking for more.
        return page == pageCount;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment was added to the activity's fragment manager rather than to this
        // fragment, so it must be removed here or it would stay in the container.
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (mapFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
