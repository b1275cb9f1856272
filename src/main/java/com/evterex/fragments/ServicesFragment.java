/*
 * Lists the service products of one shop and category, loading further pages as the RecyclerView
 * scrolls. onViewCreated reads the shop and category ids from the arguments and, when a shop id is
 * present, calls loadProducts for the first page. That response builds the adapter on the products
 * field. If the server reports more than one page, it attaches Paginate with this fragment as the
 * callbacks. Each onLoadMore then advances currentPage and calls loadProductsPage, which appends
 * to the same products list. A failed page moves currentPage back by one.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.ListProductsGoodsServicesAdapter;
import com.evterex.object.Product;
import com.evterex.rest.GetServicesListProductPageCountRequest;
import com.evterex.rest.GetServicesListProductRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.ItemClickSupport;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServicesFragment extends BaseFragment implements Paginate.Callbacks {

    private RecyclerView productList;
    private ArrayList<Product> products;

    private ListProductsGoodsServicesAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Required for any request to be sent. categoryId may be null and is passed on to both
     * requests as it is.
     */
    private String shopId;
    private String categoryId;

    /**
     * Set by onLoadMore and cleared when the page request ends either way; isLoading reports it to
     * Paginate.
     */
    private boolean loadingMore;
    /**
     * currentPage is the last page asked for, starting at 1 for the first request. pageCount stays
     * 0 unless the server reports more than one page.
     */
    private int currentPage = 1;
    private int pageCount = 0;

    public ServicesFragment() {
        super(R.layout.fragment_children_list_product);
    }

    /**
     * The ids go into the arguments under "shop_id" and "category_id", where onViewCreated reads
     * them.
     */
    public static ServicesFragment newInstance(String id, String servicesCategories) {

        Bundle args = new Bundle();
        args.putString("shop_id", id);
        args.putString("category_id", servicesCategories);
        ServicesFragment fragment = new ServicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = (TextView) view.findViewById(R.id.productIsEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarListProduct);
        productList = (RecyclerView) view.findViewById(R.id.listProduct);

        Bundle args = getArguments();

        if (args != null) {
            shopId = args.getString("shop_id");
            categoryId = args.getString("category_id");
            // Without a shop id no request is made, and the list, progress bar and empty text stay
            // as the layout sets them.
            if (shopId != null) {
                loadProducts();
            }
        }

        // The click handler is attached before any adapter exists. A position whose getProduct
        // returns null opens nothing.
        ItemClickSupport.get(productList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                if (adapter.getProduct(position) != null) {
                    addFragment(ProductDetailFragment.newInstance(adapter.getProduct(position).getId()));
                }
            }
        });
    }

    private void loadProducts() {

        Map<String, String> params = new HashMap<>();
        // Latitude and longitude are sent only when ReceiveLocation returns a position; otherwise
        // params is empty.
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetServicesListProductRequest getServicesListProductRequest = new GetServicesListProductRequest(
                SessionManager.getToken(), shopId, categoryId, params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {

                        // The progress bar is hidden here only for status 200. A response with any
                        // other status leaves the bar showing and changes nothing else.
                        if ((response != null) && (response.getStatusCode() == 200)) {
                            progressBar.setVisibility(View.GONE);
                            // The list is built only while the fragment is attached to an
                            // activity. When detached, or when the products are null or empty, the
                            // empty text shows section_is_empty instead.
                            if ((response.getServicesProducts() != null) && !response.getServicesProducts().isEmpty()
                                    && getActivity() != null) {
                                products = response.getServicesProducts();

                                // The layout manager and item animator are set only here, so the
                                // RecyclerView has neither until a non-empty first page arrives.
                                productList.setLayoutManager(new LinearLayoutManager(getContext()));
                                adapter = new ListProductsGoodsServicesAdapter(getActivity(), getContext(), products);
                                productList.setItemAnimator(new DefaultItemAnimator());
                                productList.setAdapter(adapter);

                                // pageCount is set only for more than one page, so a single page
                                // never gets Paginate.
                                if ((response.getPages() != null) && (Integer.valueOf(response.getPages()) > 1)) {
                                    pageCount = Integer.valueOf(response.getPages());
                                    Paginate.with(productList, ServicesFragment.this)
                                            .addLoadingListItem(true)
                                            .build();
                                }
                            } else {
                                emptyText.setVisibility(View.VISIBLE);
                                emptyText.setText(R.string.section_is_empty);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the progress bar in all error cases. A null networkResponse means no HTTP
                // reply, so the network error is shown. Each message from the static
                // ApiHelper.errorMessage then becomes its own toast.
                progressBar.setVisibility(View.GONE);

                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String text : ApiHelper.errorMessage.getErrors()) {
                        showToast(text);
                    }
                }
            }
        });

        // The request is tagged with the base fragment before it goes on the shared queue.
        addRequestTag(getServicesListProductRequest);
        ApiHelper.addToRequestQueue(getServicesListProductRequest);
    }

    private void loadProductsPage(String page) {

        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        // Same shop, category and position as the first request, plus the page number as a string.
        GetServicesListProductPageCountRequest getServicesListProductPageCountRequest = new
                GetServicesListProductPageCountRequest(SessionManager.getToken(), shopId, categoryId, params,
                page, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if ((response != null) && (response.getStatusCode() == 200)) {
                    if ((response.getServicesProducts() != null) && !response.getServicesProducts().isEmpty()) {
                        // Appends to the products list the adapter was built with, then notifies
                        // the adapter to redraw.
                        products.addAll(response.getServicesProducts());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A failed page is asked for again on a later scroll.
                    currentPage = currentPage - 1;
                }
                // Cleared after either branch, so Paginate may ask again whatever the status was.
                loadingMore = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stepping back means the next onLoadMore requests the same page number again.
                currentPage = currentPage - 1;
                loadingMore = false;

                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String text : ApiHelper.errorMessage.getErrors()) {
                        showToast(text);
                    }
                }
            }
        });

        addRequestTag(getServicesListProductPageCountRequest);
        ApiHelper.addToRequestQueue(getServicesListProductPageCountRequest);
    }

    @Override
    public void onLoadMore() {
        loadingMore = true;
        // The counter is raised before the range check. For example, with pageCount 2 and
        // currentPage 1, page "2" is requested.
        currentPage = currentPage + 1;
        if (currentPage <= pageCount) {
            loadProductsPage(String.valueOf(currentPage));
        }
    }

    @Override
    public boolean isLoading() {
        return loadingMore;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // True once the last page asked for equals pageCount. Since Paginate is attached only when
        // pageCount is above 1, the 1 == 0 case with a single page never reaches Paginate.
        return currentPage == pageCount;
    }
}
