/*
 * Lists the products of one category, or all products when the id argument is "0", and loads
 * further pages as the user scrolls. The first load builds the RecyclerView with a
 * ListProductsAdapter over the response list. When the response reports more than one page, it
 * also attaches Paginate with this fragment as the callbacks. Paginate then drives onLoadMore,
 * isLoading and hasLoadedAllItems, which share the page, pageCount and loadingMore fields; each
 * later page is appended to the same products list and the adapter is refreshed. Every request
 * sends the session token, plus lat and lng parameters when a location is known.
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
import com.evterex.adapters.ListProductsAdapter;
import com.evterex.object.Product;
import com.evterex.rest.GetListProductPageCountRequest;
import com.evterex.rest.GetListProductRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.ItemClickSupport;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListProductChildrenFragment extends BaseFragment implements Paginate.Callbacks {

    private ProgressBar progressBar;
    private TextView emptyText;
    private RecyclerView productList;
    /**
     * The list handed to the adapter on the first load. Later pages are added to it in place, so
     * the adapter shows them after notifyDataSetChanged.
     */
    private ArrayList<Product> products;
    /**
     * Read from the "id" argument; "0" selects the all-products requests, both for the first load
     * and in onLoadMore.
     */
    private String categoryId;
    private ListProductsAdapter adapter;
    /**
     * Set to true by onLoadMore; the page listeners set it back to false when their request ends.
     */
    private boolean loadingMore;
    /**
     * The last page asked for. It starts at 1 so that the first onLoadMore asks for page 2.
     */
    private int page = 1;
    /**
     * Stays 0 unless a first load reports more than one page; in that case it holds the page count
     * and Paginate is attached.
     */
    private int pageCount = 0;

    public ListProductChildrenFragment() {
        super(R.layout.fragment_children_list_product);
    }

    public static ListProductChildrenFragment newInstance(String id) {
        Bundle args = new Bundle();
        args.putString("id", id);
        ListProductChildrenFragment fragment = new ListProductChildrenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = (TextView) view.findViewById(R.id.productIsEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarListProduct);
        productList = (RecyclerView) view.findViewById(R.id.listProduct);
        Bundle arg = getArguments();
        // Nothing is loaded when the arguments or the id are missing, so the list stays empty and
        // Paginate is never attached.
        if (arg != null) {
            categoryId = arg.getString("id");
            if (categoryId != null) {
                // id "0" requests the list without a category
                if (categoryId.equals("0")) {
                    loadAllProducts();
                } else {
                    loadProductsByCategory();
                }
            }
        }

        // The tap listener is attached to the RecyclerView through ItemClickSupport even before
        // any data has loaded.
        ItemClickSupport.get(productList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // A null product at the tapped position opens nothing.
                if (adapter.getProduct(position) != null) {
                    addFragment(ProductDetailFragment.newInstance(adapter.getProduct(position).getId()));
                }
            }
        });
    }

    /**
     * First load for one category. Location parameters are added only when ReceiveLocation returns
     * a position; otherwise the request goes without them.
     */
    private void loadProductsByCategory() {
        Map<String, String> params = new HashMap<>();
        LatLng location = ReceiveLocation.getCurrentLocation(getActivity());
        if (location != null) {
            params.put("lat", String.valueOf(location.latitude));
            params.put("lng", String.valueOf(location.longitude));
        }
        GetListProductRequest listProductRequest = new GetListProductRequest(SessionManager.getToken(),
                categoryId,
                params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // A null or non-200 response changes nothing here, so the progress bar
                        // stays visible.
                        if (response != null && response.getStatusCode() == 200) {
                            progressBar.setVisibility(View.GONE);
                            // A detached fragment is treated like an empty result, because
                            // getActivity() is needed to build the adapter.
                            if (response.getProducts() == null || response.getProducts().isEmpty() || getActivity() == null) {
                                emptyText.setVisibility(View.VISIBLE);
                                return;
                            }
                            products = response.getProducts();
                            // The layout manager, adapter and animator are set only when a first
                            // load returns data.
                            productList.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new ListProductsAdapter(getActivity(), getContext(), products);
                            productList.setItemAnimator(new DefaultItemAnimator());
                            productList.setAdapter(adapter);
                            // pages arrives as a string and is parsed. For example, pages "3" sets
                            // pageCount to 3 and attaches Paginate, while "1" leaves pageCount at
                            // 0 and no further pages are requested.
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                pageCount = Integer.valueOf(response.getPages());
                                Paginate.with(productList, ListProductChildrenFragment.this)
                                        .addLoadingListItem(true)
                                        .build();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike an empty result, a failed first load leaves emptyText hidden. A
                        // null networkResponse means no HTTP answer came back, so the general
                        // network error is shown as well.
                        progressBar.setVisibility(View.GONE);
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        // Toasts come from the static ApiHelper.errorMessage: one for the message
                        // and one for each listed error.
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
                }
        );
        addRequestTag(listProductRequest);
        ApiHelper.addToRequestQueue(listProductRequest);
    }

    /**
     * Fetches one later page of the category, using the same token, category and location
     * parameters as the first load, plus the page number as a string.
     */
    private void loadProductPageByCategory(String page) {
        Map<String, String> params = new HashMap<>();
        LatLng location = ReceiveLocation.getCurrentLocation(getActivity());
        if (location != null) {
            params.put("lat", String.valueOf(location.latitude));
            params.put("lng", String.valueOf(location.longitude));
        }
        GetListProductPageCountRequest listProductPageCountRequest = new GetListProductPageCountRequest(SessionManager.getToken(),
                categoryId,
                params,
                page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            // An empty page adds nothing, but the load has ended.
                            if (response.getProducts() == null || response.getProducts().isEmpty()) {
                                loadingMore = false;
                                return;
                            }
                            // Appends to the list handed to the adapter at first load, then
                            // refreshes the whole adapter.
                            products.addAll(response.getProducts());
                            adapter.notifyDataSetChanged();
                            loadingMore = false;
                        } else {
                            // A failed page is asked for again on a later scroll.
                            ListProductChildrenFragment.this.page--;
                            loadingMore = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page is asked for again on a later scroll.
                        ListProductChildrenFragment.this.page--;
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
                }
        );
        addRequestTag(listProductPageCountRequest);
        ApiHelper.addToRequestQueue(listProductPageCountRequest);
    }

    /**
     * First load for the "0" case. It follows the same flow as loadProductsByCategory, but sends
     * no category and reads getAllProducts from the response.
     */
    private void loadAllProducts() {
        Map<String, String> params = new HashMap<>();
        LatLng location = ReceiveLocation.getCurrentLocation(getActivity());
        if (location != null) {
            params.put("lat", String.valueOf(location.latitude));
            params.put("lng", String.valueOf(location.longitude));
        }
        GetListProductRequest listProductRequest = new GetListProductRequest(SessionManager.getToken(),
                params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            progressBar.setVisibility(View.GONE);
                            if (response.getAllProducts() == null || response.getAllProducts().isEmpty() || getActivity() == null) {
                                emptyText.setVisibility(View.VISIBLE);
                                return;
                            }
                            products = response.getAllProducts();
                            productList.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new ListProductsAdapter(getActivity(), getContext(), products);
                            productList.setItemAnimator(new DefaultItemAnimator());
                            productList.setAdapter(adapter);
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                pageCount = Integer.valueOf(response.getPages());
                                Paginate.with(productList, ListProductChildrenFragment.this)
                                        .addLoadingListItem(true)
                                        .build();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
                }
        );
        addRequestTag(listProductRequest);
        ApiHelper.addToRequestQueue(listProductRequest);
    }

    /**
     * Page fetch for the all-products list. Results come from getAllProducts and are appended to
     * the same products list.
     */
    private void loadProductPage(String page) {
        Map<String, String> params = new HashMap<>();
        LatLng location = ReceiveLocation.getCurrentLocation(getActivity());
        if (location != null) {
            params.put("lat", String.valueOf(location.latitude));
            params.put("lng", String.valueOf(location.longitude));
        }
        GetListProductPageCountRequest listProductPageCountRequest = new GetListProductPageCountRequest(SessionManager.getToken(),
                params,
                page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {
                            // An empty or missing page ends the load without lowering page, so
                            // hasLoadedAllItems answers from the raised value.
                            if (response.getAllProducts() == null || response.getAllProducts().isEmpty()) {
                                loadingMore = false;
                                return;
                            }
                            products.addAll(response.getAllProducts());
                            adapter.notifyDataSetChanged();
                            loadingMore = false;
                        } else {
                            // A null or non-200 answer lowers page the same way the error listener
                            // does, so the page is asked for again later.
                            ListProductChildrenFragment.this.page--;
                            loadingMore = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page is asked for again on a later scroll.
                        ListProductChildrenFragment.this.page--;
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
                }
        );
        addRequestTag(listProductPageCountRequest);
        ApiHelper.addToRequestQueue(listProductPageCountRequest);
    }

    /**
     * Paginate calls this when more rows are wanted. page is raised first, and a request is sent
     * only while page is at most pageCount; categoryId picks the request as in onViewCreated.
     * categoryId is non-null here, because Paginate is attached only after a first load, and a
     * first load needs it. Example with pageCount 3: successive calls ask for "2" and then "3". If
     * page 3 fails, page drops back to 2 and the next call asks for "3" again.
     */
    @Override
    public void onLoadMore() {
        loadingMore = true;
        this.page++;
        if (this.page <= this.pageCount) {
            if(categoryId.equals("0")) {
                loadProductPage(String.valueOf(this.page));
            } else {
                loadProductPageByCategory(String.valueOf(this.page));
            }
        }
    }

    @Override
    public boolean isLoading() {
        // Paginate reads this so it does not ask for another page while one is still loading.
        return loadingMore;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Becomes true as soon as the last page is asked for, before its answer arrives. A failure
        // lowers page again, which makes this false.
        return page == pageCount;
    }
}
