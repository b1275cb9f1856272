/*
 * Shows a map of shops that match a search text and a sliding panel listing the matching products
 * of a tapped shop. Once the map is ready, each camera change asks the server for shop and cluster
 * markers inside the visible bounds and draws the ones the matching helpers return, recording shop
 * markers in shopMarkers and markerShopsById. Tapping a shop marker highlights it, resets the
 * other icons and, after a short delay, loads the first page of that shop's products into the
 * panel. Paginate then drives onLoadMore, isLoading and hasLoadedAllItems to append further pages.
 * The page, pageCount and loading fields are shared by loadProducts, loadProductsPage and those
 * callbacks, and selectedShopId ties the delayed and paged loads to the current shop.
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
import com.evterex.adapters.SearchProductsMapAdapter;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.object.Product;
import com.evterex.rest.GetMarkersSearchProductsRequest;
import com.evterex.rest.GetProductsStoreMapRequest;
import com.evterex.rest.GetProductsStorePageCountMapRequest;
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

public class MapSearchProductsFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, Paginate.Callbacks {

    /**
     * Null until onMapReady runs; the button listeners check it before touching the map.
     */
    private GoogleMap map;
    /**
     * Panel holding the shop name, distance and product list; map taps and camera changes hide it,
     * and a successful first product load shows it.
     */
    private RelativeLayout infoLayout;
    private ListViewPageableMaxHeight productList;
    /**
     * Replaced by a new instance on each successful first-page load; loadProductsPage appends to
     * products and notifies this adapter, so both must refer to the same list.
     */
    private SearchProductsMapAdapter adapter;
    private TextView nameHeader, distanceText;
    /**
     * searchText comes from the "search_text" argument; selectedShopId is the title of the tapped
     * marker and is set to null by a map tap.
     */
    private String searchText, selectedShopId;
    private ArrayList<Product> products;
    /**
     * shopMarkers holds the drawn shop markers, whose titles are shop ids; clusterMarkers holds
     * the drawn cluster markers. Both are handed to the MapSettings matching helpers so already
     * drawn entries can be compared with a new response.
     */
    private ArrayList<Marker> shopMarkers = new ArrayList<>(), clusterMarkers = new ArrayList<>();
    /**
     * Keyed by marker title. The icon-reset loops dereference the lookup result, so every marker
     * in shopMarkers needs an entry here.
     */
    private HashMap<String, MarkerShop> markerShopsById = new HashMap<>();
    /**
     * Position of the selected shop marker, 0/0 when none is selected. For example, after a tap on
     * a marker at 55.75, 37.61, a second tap on it compares equal in onMarkerClick and does
     * nothing.
     */
    private double selectedLatitude, selectedLongitude;
    /**
     * Stays true until the first marker response with both lists present while the map is set; the
     * camera fit to nearby results runs only on that response.
     */
    private boolean firstLoad = true;
    /**
     * Latest marker request, kept so the next camera change can cancel it before sending a new
     * one.
     */
    private GetMarkersSearchProductsRequest markersRequest;
    /**
     * True while a page request is in flight; returned by isLoading.
     */
    private boolean loading;
    /**
     * Last page asked for in the current shop's list; loadProducts resets it to 1.
     */
    private int page = 1;
    /**
     * Set by each shop's first products response: 1 unless it reports more pages.
     */
    private int pageCount = 0;

    /**
     * The layout id goes to BaseFragment, which inflates the view.
     */
    public MapSearchProductsFragment() {
        super(R.layout.fragment_map_search_products);
    }

    /**
     * The search text is stored under "search_text", the key onViewCreated reads it back from.
     */
    public static MapSearchProductsFragment newInstance(String textSearch) {
        Bundle parameters = new Bundle();
        parameters.putString("search_text", textSearch);
        MapSearchProductsFragment fragment = new MapSearchProductsFragment();
        fragment.setArguments(parameters);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A screen-view hit is sent only when analytics are enabled and the application returns a
        // tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.search_shop_item_map_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Without arguments searchText stays null and is passed as is to every request.
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchText = arguments.getString("search_text");
        }

        ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonStart);
        final ImageView navigation = (ImageView) view.findViewById(R.id.navigation);
        final ImageView myLocation = (ImageView) view.findViewById(R.id.myLocation);
        final ImageView mapType = (ImageView) view.findViewById(R.id.mapType);
        infoLayout = (RelativeLayout) view.findViewById(R.id.layoutSearchMapProduct);
        productList = (ListViewPageableMaxHeight) view.findViewById(R.id.listSearchProductMap);
        nameHeader = (TextView) view.findViewById(R.id.nameHeader);
        distanceText = (TextView) view.findViewById(R.id.distanceStore);

        GoogleMapOptions options = new GoogleMapOptions();
        options.h(false).g(false).j(false);
        // The stored setting picks the starting map type. The toggle and back icons must match the
        // branch the mapType click handler expects.
        if (!SessionManager.getMapType()) {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_satellite));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back));
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mapType.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_map_relief));
            buttonBack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_back_seller));
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // The map fragment goes into the activity's fragment manager under containerMap, not into
        // a child manager, which is why onDestroyView removes it by that id. getMapAsync later
        // calls onMapReady, and nothing is added while the activity is finishing.
        if (!getActivity().isFinishing()) {
            MapFragment mapFragment = MapFragment.newInstance(options);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.containerMap, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        // Zooms to level 16 on the current position; a tap does nothing before the map is ready or
        // when no location is known.
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
                if (myPosition != null && map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
                }
            }
        });

        // The stored setting is read before it is written, so each tap flips it, and the map type
        // and both icons are set to the new branch. Taps before the map is ready are ignored.
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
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

        // Opens the detail screen for the product at the tapped position in the current adapter.
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addFragment(ProductDetailFragment.newInstance(adapter.getProduct(position).getId()));
            }
        });

        // Passes the selected shop's coordinates, which are 0/0 after a map tap or camera change.
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapSettings.openMapsDirections(getActivity(), selectedLatitude, selectedLongitude);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    // настройка карты после инициализации фрагмента с картой
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored first so the button listeners and marker loading can use it from here
        // on.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().a(false);

        // Only the my-location layer and the start at the user's position need a location
        // permission. The click and camera listeners are registered either way.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // With a known position the camera animates to it at zoom 5; otherwise only the zoom
            // changes to 5.
            map.setMyLocationEnabled(true);

            final LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
            if (myPosition != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 5));
            } else {
                map.animateCamera(CameraUpdateFactory.zoomTo(5));
            }
        }

        // Clearing selectedShopId here makes a pending delayed product load from onMarkerClick
        // skip its request. The panel slides out and is set to GONE only when the animation ends.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectedShopId = null;
                selectedLatitude = 0;
                selectedLongitude = 0;
                YoYo.with(Techniques.SlideOutDown)
                        .duration(500).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        infoLayout.setVisibility(View.GONE);
                    }
                }).playOn(infoLayout);
                // при закрытии инфо-блока меняем маркеры на первоначальные
                for (Marker marker : shopMarkers) {
                    MarkerShop markerShop = markerShopsById.get(marker.getTitle());
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(),
                            Integer.valueOf(markerShop.getSectionId()),
                            markerShop.getIntegrated1c(),
                            markerShop.getOpen())));
                }
            }
        });

        // загрузка маркеров при изменении положения карты без удаления всех предыдущих
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Unlike a map tap, this hides the panel at once without animation and leaves
                // selectedShopId as it is. Camera animations started by this class also land here,
                // so each ends in a fresh marker request.
                selectedLatitude = 0;
                selectedLongitude = 0;
                infoLayout.setVisibility(View.GONE);
                // при закрытии инфо-блока меняем маркеры на первоначальные
                for (Marker marker : shopMarkers) {
                    MarkerShop markerShop = markerShopsById.get(marker.getTitle());
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(),
                            Integer.valueOf(markerShop.getSectionId()),
                            markerShop.getIntegrated1c(),
                            markerShop.getOpen())));
                }
                if (map != null) {
                    // загружаем маркеры для видимой области карты
                    LatLngBounds screenBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    loadMarkers(searchText, screenBounds, cameraPosition.zoom);
                }
            }
        });
    }

    // установка действий при клике на маркеры
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers whose title is null are ignored. The tap is still consumed by the return below.
        if (marker.getTitle() != null
                && (selectedLatitude != marker.getPosition().latitude
                || selectedLongitude != marker.getPosition().longitude)) {
            // Every shop icon is reset before the tapped one gets the selected icon, so at most
            // one marker looks selected.
            for (Marker markerShop : shopMarkers) {
                MarkerShop shop = markerShopsById.get(markerShop.getTitle());
                markerShop.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), shop.getSaveItemInStore(),
                        Integer.valueOf(shop.getSectionId()),
                        shop.getIntegrated1c(),
                        shop.getOpen())));
            }
            // The current panel slides out; loadProducts slides it back in when the new shop's
            // products arrive.
            YoYo.with(Techniques.SlideOutDown)
                    .duration(500).playOn(infoLayout);
            // The selected icon is built only from the shop's section id and open flag.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(MapSettings.getSelectedMarkerBitmap(getContext(),
                    Integer.valueOf(markerShopsById.get(marker.getTitle()).getSectionId()),
                    markerShopsById.get(marker.getTitle()).getOpen())));
            selectedLatitude = marker.getPosition().latitude;
            selectedLongitude = marker.getPosition().longitude;
            selectedShopId = marker.getTitle();
            final String shopId = marker.getTitle();
            // Products load 300 ms after the tap, only if this shop is still the selected one when
            // run() runs: a second tap within that window drops it.
            Handler myHandler = new Handler();
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shopId.equals(selectedShopId)) {
                        loadProducts(shopId, searchText);
                    }
                }
            }, 300);
        }
        return true;
    }

    /**
     * Sends the token, search text, shop id and, when known, the user's lat/lng. Only a 200
     * response with a non-empty product list changes the panel, and only while the fragment is
     * attached to an activity. Otherwise the panel stays as it is.
     */
    private void loadProducts(String selectedShopId, String textSearch) {
        Map<String, String> parameters = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            parameters.put("lat", String.valueOf(myPosition.latitude));
            parameters.put("lng", String.valueOf(myPosition.longitude));
        }
        GetProductsStoreMapRequest request = new GetProductsStoreMapRequest(SessionManager.getToken(), textSearch, selectedShopId,
                parameters,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            if (response.getProducts() != null && !response.getProducts().isEmpty()) {
                                if (getActivity() != null) {
                                    products = response.getProducts();
                                    adapter = new SearchProductsMapAdapter(getActivity(), getContext(),
                                            R.layout.item_map_search_products, products);
                                    productList.setAdapter(adapter);
                                    // The new list starts again at page 1, of one page unless the
                                    // server reports more.
                                    page = 1;
                                    pageCount = 1;
                                    // The page count arrives as a string: "3" sets pageCount to 3
                                    // and attaches Paginate to the list, while "1" or null leaves
                                    // it at 1 with no pagination. A non-numeric value makes
                                    // Integer.valueOf throw.
                                    if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                        pageCount = Integer.valueOf(response.getPages());
                                        Paginate.with(productList, MapSearchProductsFragment.this).addLoadingListItem(true).build();
                                    }
                                    // The header and distance are taken from the first product of
                                    // the response.
                                    String title = products.get(0).getShopTitle() + "";
                                    nameHeader.setText(title);
                                    // An empty distance leaves the text view unchanged. Otherwise
                                    // it is shown with two decimals in the default locale, for
                                    // example "1.2345" becomes "1.23" followed by the distance
                                    // suffix.
                                    if (!"".equals(products.get(0).getDistance())) {
                                        double distance = Double.valueOf(products.get(0).getDistance());
                                        String distanceLabel = String.format(Locale.getDefault(), "%.2f", distance)
                                                + getContext().getResources().getString(R.string.distance);
                                        distanceText.setText(distanceLabel);
                                    }
                                    infoLayout.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.SlideInUp)
                                            .duration(500).playOn(infoLayout);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The network error is shown only when no response arrived at all. The
                        // message and error list are then read from the shared
                        // ApiHelper.errorMessage and shown as toasts.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }
                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String text = ApiHelper.errorMessage.getMessage();
                            showToast(text);
                        }
                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String errorText : ApiHelper.errorMessage.getErrors()) {
                                showToast(errorText);
                            }
                        }
                    }
                });
        // The request is tagged through BaseFragment before it is queued.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Same parameters as loadProducts plus the page number as a string. Results are appended to
     * the products list the current adapter holds, so this must only run after loadProducts has
     * created that adapter.
     */
    private void loadProductsPage(String selectedShopId, String textSearch, String page) {
        Map<String, String> parameters = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            parameters.put("lat", String.valueOf(myPosition.latitude));
            parameters.put("lng", String.valueOf(myPosition.longitude));
        }
        GetProductsStorePageCountMapRequest request = new GetProductsStorePageCountMapRequest(SessionManager.getToken(), textSearch,
                selectedShopId, parameters, page, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {
                    if (response.getProducts() != null && !response.getProducts().isEmpty()) {
                        products.addAll(response.getProducts());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A failed page is asked for again on the next scroll.
                    MapSearchProductsFragment.this.page--;
                }
                // Paginate does not ask for more while isLoading returns true. The flag is cleared
                // whenever the page request ends.
                loading = false;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Rolling page back lets the next onLoadMore ask for the same number again: if
                // page 2 fails, page returns to 1 and the next call requests 2.
                MapSearchProductsFragment.this.page--;
                loading = false;
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String text = ApiHelper.errorMessage.getMessage();
                    showToast(text);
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
     * Sends the visible bounds as lat_min/lng_min (southwest corner) and lat_max/lng_max
     * (northeast corner) plus the zoom, all as strings, with the user's lat/lng when known.
     */
    private void loadMarkers(String textSearch, LatLngBounds screenBounds, float zoom) {
        if (markersRequest != null) {
            ApiHelper.cancelRequest(markersRequest);
        }
        Map<String, String> parameters = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            parameters.put("lat", String.valueOf(myPosition.latitude));
            parameters.put("lng", String.valueOf(myPosition.longitude));
        }
        parameters.put("lat_min", String.valueOf(screenBounds.southwest.latitude));
        parameters.put("lng_min", String.valueOf(screenBounds.southwest.longitude));
        parameters.put("lat_max", String.valueOf(screenBounds.northeast.latitude));
        parameters.put("lng_max", String.valueOf(screenBounds.northeast.longitude));
        parameters.put("zoom", String.valueOf(zoom));
        markersRequest =  new GetMarkersSearchProductsRequest(SessionManager.getToken(), textSearch, parameters,
                new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {
                    // Nothing is drawn unless both lists are present and the map is set.
                    if (response.getMarkerShops() != null && response.getClusterShops() != null && map != null) {
                        ArrayList<Marker> newClusterMarkers = new ArrayList<Marker>();
                        ArrayList<Marker> newMarkerShops = new ArrayList<Marker>();
                        // The helper receives the response clusters, a fresh list and the drawn
                        // cluster markers; only the ClusterShop entries it returns are added to
                        // the map. Shop markers go through the same steps below.
                        ArrayList<ClusterShop> newClusters = MapSettings.matchClusterMarkers(response.getClusterShops(),
                                newClusterMarkers, clusterMarkers);
                        addClusterMarkers(newClusters);
                        ArrayList<MarkerShop> newMarkers = MapSettings.matchShopMarkers(response.getMarkerShops(),
                                newMarkerShops, shopMarkers);
                        addShopMarkers(newMarkers);
                        // On the first response the camera fits a box holding the user's position
                        // and the first cluster, or the first shop when there are no clusters. It
                        // uses the screen size and size_zoom_map padding. Without a location or
                        // with no results no fit happens, yet firstLoad is still cleared.
                        if (firstLoad) {
                            double latitude = 0, longitude = 0;
                            if (myPosition != null && (!response.getClusterShops().isEmpty() || !response.getMarkerShops().isEmpty())) {
                                if (!response.getClusterShops().isEmpty()) {
                                    latitude = response.getClusterShops().get(0).getLatitude();
                                    longitude = response.getClusterShops().get(0).getLongitude();
                                } else if (!response.getMarkerShops().isEmpty()) {
                                    latitude = response.getMarkerShops().get(0).getLatitude();
                                    longitude = response.getMarkerShops().get(0).getLongitude();
                                }
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(myPosition);
                                LatLng dest = new LatLng(latitude, longitude);
                                builder.include(dest);
                                LatLngBounds bounds = builder.build();
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                        getContext().getResources().getDisplayMetrics().widthPixels,
                                        getContext().getResources().getDisplayMetrics().heightPixels,
                                        getContext().getResources().getDimensionPixelSize(R.dimen.size_zoom_map)));
                            }
                        }
                        firstLoad = false;
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error reporting as the product requests.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String text = ApiHelper.errorMessage.getMessage();
                    showToast(text);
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
     * Each added marker is also registered in markerShopsById under its title. The icon-reset
     * loops and onMarkerClick rely on that mapping.
     */
    private void addShopMarkers(ArrayList<MarkerShop> markerShops) {
        if (markerShops != null && !markerShops.isEmpty()) {
            for (MarkerShop markerShop : markerShops) {
                LatLng position = new LatLng(markerShop.getLatitude(), markerShop.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions().position(position).title(markerShop.getShopId())
                        .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.getMarkerBitmap(getContext(), markerShop.getSaveItemInStore(),
                                Integer.valueOf(markerShop.getSectionId()),
                                markerShop.getIntegrated1c(),
                                markerShop.getOpen()))));
                shopMarkers.add(marker);
                markerShopsById.put(marker.getTitle(), markerShop);
            }
        }
    }

    /**
     * Cluster markers get only a snippet with the count and no title, so onMarkerClick ignores
     * taps on them and the icon-reset loops never touch them.
     */
    private void addClusterMarkers(ArrayList<ClusterShop> clusterShops) {
        if (clusterShops != null && !clusterShops.isEmpty()) {
            for (ClusterShop clusterShop : clusterShops) {
                LatLng position = new LatLng(clusterShop.getLatitude(), clusterShop.getLongitude());
                Marker cluster = map.addMarker(new MarkerOptions().position(position).snippet(clusterShop.getCount())
                        .icon(BitmapDescriptorFactory.fromBitmap(MapSettings.createClusterBitmap(getContext(), clusterShop.getCount()))));
                clusterMarkers.add(cluster);
            }
        }
    }

    /**
     * Example with pageCount 3: page goes from 1 to 2 and page 2 is requested, then 3; a further
     * call would reach 4, so it is rolled back with no request.
     */
    @Override
    public void onLoadMore() {
        loading = true;
        page++;
        if (page <= pageCount) {
            loadProductsPage(selectedShopId, searchText, String.valueOf(page));
        } else {
            // Past the last page nothing is asked for.
            page--;
            loading = false;
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * True once the last requested page equals the count, for example page 3 of 3. This relies on
     * page never passing pageCount, which onLoadMore's rollback keeps.
     */
    @Override
    public boolean hasLoadedAllItems() {
        return page == pageCount;
    }

    /**
     * The map fragment was added to the activity's manager, so it outlives this view unless
     * removed here. commitAllowingStateLoss lets the removal run even after the activity has saved
     * its state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.containerMap);
        if (mapFragment  != null) {
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }
}
