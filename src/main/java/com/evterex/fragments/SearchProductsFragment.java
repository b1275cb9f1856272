/*
 * Shows the product results for the text given as "search_text" as a paged list, with a button
 * that opens the same search on a map. The first request fetches the results and the page count.
 * When there is more than one page, Paginate calls onLoadMore, which requests the next page and
 * appends it to the same products list. currentPage, totalPages and loadingMore hold the paging
 * state shared by onLoadMore, the Paginate callbacks and the page request's listeners. Results and
 * paging state live in fields, so a rebuilt view reuses them instead of searching again. Opening a
 * product or the map posts ClearFocusEditText for the host's search box.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.SearchProductsAdapter;
import com.evterex.object.Product;
import com.evterex.rest.GetProductsSearchPageCountRequest;
import com.evterex.rest.GetProductsSearchRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchProductsFragment extends BaseFragment implements Paginate.Callbacks {

    private ListView productList;
    /**
     * Created with products; later pages are added to products and then shown by calling
     * notifyDataSetChanged on this adapter.
     */
    private SearchProductsAdapter productsAdapter;
    private ProgressBar progressBar;
    private ImageView mapButton;
    private String searchText;
    private TextView emptyText;

    /**
     * Null until a first response with at least one product arrives; after that, each page
     * response adds to it.
     */
    private ArrayList<Product> products;

    /**
     * Starts at 1 to count the results from loadProducts, so the first onLoadMore requests page 2.
     */
    private int currentPage = 1;
    /**
     * Stays 0 unless the first response reports more than one page; then it holds the reported
     * page count.
     */
    private int totalPages = 0;
    /**
     * Set by onLoadMore and cleared when the page request ends; Paginate reads it through
     * isLoading.
     */
    private boolean loadingMore;

    public SearchProductsFragment() {
        super(R.layout.fragment_search_products);
    }

    /**
     * Create an instance of this fragment, setting its arguments on the way.
     * @param textSearch параметр поиска
     */
    public static SearchProductsFragment newInstance(String textSearch) {
        Bundle args = new Bundle();
        args.putString("search_text", textSearch);
        SearchProductsFragment fragment = new SearchProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //fragment-specific implementation of view elements

        productList = (ListView) view.findViewById(R.id.searchListProducts);
        progressBar = (ProgressBar) view.findViewById(R.id.barSearchProducts);
        mapButton = (ImageView) view.findViewById(R.id.searchProductsOpenMap);
        emptyText = (TextView) view.findViewById(R.id.textSearchIsEmpty);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            searchText = bundle.getString("search_text");
            // Blank or null text sends no request and leaves the list empty. products stays null
            // until a non-empty first page arrives, so a recreated view after that does not
            // request again but shows the products already loaded.
            if (searchText != null && !searchText.trim().equalsIgnoreCase("")) {
                if (products == null) {
                    loadProducts(searchText);
                } else {
                    // On this path the map button is shown again, and Paginate is rebuilt on the
                    // new ListView when more than one page exists.
                    mapButton.setVisibility(View.VISIBLE);
                    productList.setAdapter(productsAdapter);
                    if (totalPages > 1) {
                        Paginate.with(productList, this).addLoadingListItem(true).build();
                    }
                }
            }
        }

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen receives only the search text, not the products already loaded
                // here.
                addFragment(MapSearchProductsFragment.newInstance(searchText));
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
            }
        });

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(view);
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
                // Opens the detail screen using the id of the product at the tapped row, after
                // hiding the keyboard and asking the host through the bus to clear the box's
                // focus.
                addFragment(ProductDetailFragment.newInstance(productsAdapter.getProduct(position).getId()));
            }
        });

    }

    private void loadProducts(String textSearch) { //Метод для поиска продукта

        // The bar stays visible until one of the two listeners hides it.
        progressBar.setVisibility(View.VISIBLE);

        // lat and lng are sent only when a current location is known; otherwise the map stays
        // empty and the search goes out without coordinates.
        Map<String, String> coordinates = new HashMap<>();
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        if (currentLocation != null) {
            coordinates.put("lat", String.valueOf(currentLocation.latitude));
            coordinates.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetProductsSearchRequest request = new GetProductsSearchRequest(
                SessionManager.getToken(),
                textSearch,
                coordinates,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        progressBar.setVisibility(View.GONE);
                        if (response != null && response.getStatusCode() == 200) {

                            // A missing list, an empty list or a fragment with no activity all
                            // fall to the else branch, which hides the map button and shows the
                            // empty text.
                            if (response.getProducts() != null && !response.getProducts().isEmpty() && getActivity() != null) {

                                mapButton.setVisibility(View.VISIBLE);
                                products = response.getProducts();
                                productsAdapter = new SearchProductsAdapter(getActivity(), getContext(), R.layout.item_search_products, products);
                                productList.setAdapter(productsAdapter);

                                // pages arrives as a string. With "3", totalPages becomes 3 and
                                // Paginate is attached; with "1" or null, totalPages stays 0 and
                                // no paging is set up.
                                if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                    totalPages = Integer.valueOf(response.getPages());
                                    Paginate.with(productList, SearchProductsFragment.this)
                                            .addLoadingListItem(true)
                                            .build();
                                }
                            } else {
                                mapButton.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // No networkResponse means no HTTP reply arrived, so the network error is
                        // shown; then the general and listed messages from the shared
                        // ApiHelper.errorMessage are shown as toasts.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String errorGeneral = ApiHelper.errorMessage.getMessage();
                            showToast(errorGeneral);
                        }

                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String errorText : ApiHelper.errorMessage.getErrors()) {
                                showToast(errorText);
                            }
                        }

                    }
                }
        );
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Sends the same query and coordinates as loadProducts plus the page number as a string. It
     * leaves the progress bar alone, because Paginate's loading row shows progress at the end of
     * the list.
     */
    private void loadProductsPage(String textSearch, String page) { //Метод для поиска продукта

        Map<String, String> coordinates = new HashMap<>();
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        if (currentLocation != null) {
            coordinates.put("lat", String.valueOf(currentLocation.latitude));
            coordinates.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetProductsSearchPageCountRequest request = new GetProductsSearchPageCountRequest(
                SessionManager.getToken(),
                textSearch,
                coordinates,
                page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Any end of the page request clears loadingMore; a failed one steps
                        // currentPage back so the next scroll asks for the same page again.
                        loadingMore = false;
                        if (response != null && response.getStatusCode() == 200) {

                            if (response.getProducts() != null && !response.getProducts().isEmpty()) {
                                // New results are appended after the earlier pages. An empty page
                                // adds nothing but still counts as loaded, since currentPage is
                                // not stepped back.
                                products.addAll(response.getProducts());
                                productsAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // A null or non-200 reply steps back in the same way as a network
                            // error.
                            currentPage--;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingMore = false;
                        currentPage--;
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String errorGeneral = ApiHelper.errorMessage.getMessage();
                            showToast(errorGeneral);
                        }

                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String errorText : ApiHelper.errorMessage.getErrors()) {
                                showToast(errorText);
                            }
                        }

                    }
                }
        );
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Override
    public void onLoadMore() {
        // Example with totalPages 3: the first call moves currentPage to 2 and requests page 2,
        // the next moves it to 3 and requests page 3. Once page 3 is in, hasLoadedAllItems returns
        // true.
        loadingMore = true;
        currentPage++;
        if (currentPage <= totalPages) {
            loadProductsPage(searchText, String.valueOf(currentPage));
        }
    }

    @Override
    public boolean isLoading() {
        // Paginate checks this before asking for more, which keeps a second page request from
        // starting while one is still running.
        return loadingMore;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // The list counts as fully loaded only when currentPage exactly equals totalPages.
        return currentPage == totalPages;
    }

}
