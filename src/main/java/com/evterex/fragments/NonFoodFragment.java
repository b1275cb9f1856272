/*
 * Lists the non-food products of one shop and category, loading the first page when the view is
 * created and later pages through Paginate as the list scrolls. loadProducts fetches page one,
 * builds the adapter over the products list, and attaches Paginate with this fragment as callbacks
 * only when the server reports more than one page. Paginate then drives onLoadMore, isLoading and
 * hasLoadedAllItems, which share page, pageCount and loading, and loadPage appends each later page
 * to the same list the adapter holds. Tapping a row opens ProductDetailFragment for that product.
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
import com.evterex.rest.GetNonFoodListProductPageCountRequest;
import com.evterex.rest.GetNonFoodListProductRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.ItemClickSupport;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NonFoodFragment extends BaseFragment implements Paginate.Callbacks {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ListProductsGoodsServicesAdapter adapter;
    private String shopId;
    private String categoryId;
    private ArrayList<Product> products;
    /**
     * Last page requested; it starts at 1 because loadProducts fetches the first page, onLoadMore
     * raises it before asking, and failures lower it again.
     */
    private int page = 1;
    /**
     * Stays 0 unless the first response reports more than one page, and in that case Paginate is
     * never attached.
     */
    private int pageCount = 0;
    /**
     * True from onLoadMore until loadPage's response or error arrives; Paginate reads it through
     * isLoading.
     */
    private boolean loading;

    public NonFoodFragment() {
        super(R.layout.fragment_children_list_product);
    }

    public static NonFoodFragment newInstance(String id, String categories) {
        Bundle params = new Bundle();
        params.putString("shop_id", id);
        params.putString("category_id",categories);
        NonFoodFragment fragment = new NonFoodFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (TextView) view.findViewById(R.id.productIsEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarListProduct);
        recyclerView = (RecyclerView) view.findViewById(R.id.listProduct);

        Bundle params = getArguments();
        if (params != null) {
            shopId = params.getString("shop_id");
            categoryId =  params.getString("category_id");
            // Without a shop id no request is sent and the list stays empty.
            if (shopId != null) {
                loadProducts();
            }
        }
        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // The product is checked for null before its id is passed on.
                if (adapter.getProduct(position) != null) {
                    addFragment(ProductDetailFragment.newInstance(adapter.getProduct(position).getId()));
                }
            }
        });
    }

    private void loadProducts() {
        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetNonFoodListProductRequest productRequest = new GetNonFoodListProductRequest(SessionManager
                .getToken(), shopId,categoryId, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        // The progress bar is hidden here only on status 200; the error listener
                        // hides it on failure.
                        progressBar.setVisibility(View.GONE);
                        if (response.getNonFoodProducts() != null && !response.getNonFoodProducts().isEmpty()
                                && getActivity() != null) {
                            products = response.getNonFoodProducts();
                            // The layout manager, animator and adapter are set only after the
                            // first non-empty response.
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new ListProductsGoodsServicesAdapter(getActivity(), getContext(), products);
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.setAdapter(adapter);

                            // Enable paging only when the server reports more than one page
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                // Example: pages "3" gives pageCount 3, and Paginate then asks for
                                // pages 2 and 3.
                                pageCount = Integer.valueOf(response.getPages());
                                Paginate.with(recyclerView, NonFoodFragment.this)
                                        .addLoadingListItem(true)
                                        .build();
                            }
                        } else {
                            // A null or empty first page shows the section_is_empty message, and
                            // paging is never set up.
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(R.string.section_is_empty);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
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
        addRequestTag(productRequest);
        ApiHelper.addToRequestQueue(productRequest);
    }

    /**
     * pageNumber is the page number as a string, for example "2".
     */
    private void loadPage(String pageNumber) {
        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }
        // Same parameters as loadProducts, plus the page number.
        GetNonFoodListProductPageCountRequest productRequest = new GetNonFoodListProductPageCountRequest(SessionManager
                .getToken(), shopId,categoryId, params, pageNumber, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getNonFoodProducts() != null && !response.getNonFoodProducts().isEmpty()) {
                            // Appended to the list the adapter holds, and notifyDataSetChanged
                            // redraws the whole list.
                            products.addAll(response.getNonFoodProducts());
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A failed page is asked for again on a later scroll.
                        page--;
                    }
                }
                // Cleared after every response, null ones included, so Paginate can ask again.
                loading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Rolled back so the same page number is requested again on a later scroll.
                page--;
                loading = false;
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
        addRequestTag(productRequest);
        ApiHelper.addToRequestQueue(productRequest);
    }

    @Override
    public void onLoadMore() {
        loading = true;
        // Example: with pageCount 3 and page 1, the first call raises page to 2 and requests "2".
        page++;
        if (page <= pageCount) {
            loadPage(String.valueOf(page));
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // With pageCount 3 this becomes true once page reaches 3, and Paginate stops calling
        // onLoadMore.
        return page == pageCount;
    }
}
