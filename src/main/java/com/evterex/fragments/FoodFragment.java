/*
 * Lists the products of one category in one store. The first page comes from a single request, and
 * later pages are loaded through Paginate as the user scrolls. The loadPage callbacks and the
 * Paginate callbacks share page, pageCount and loading. Paginate is attached only when the first
 * response reports more than one page. Each later page is appended to the same products list that
 * the adapter shows. Tapping a row opens the product's details.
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
import com.evterex.rest.GetFoodListProductPageCountRequest;
import com.evterex.rest.GetFoodListProductRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.ItemClickSupport;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Фрагмент продуктов категории еды. Данное окно отображает список продуктов определённой группы.
 */
public class FoodFragment extends BaseFragment implements Paginate.Callbacks {
    private RecyclerView recyclerView;                      // список продуктов
    private ListProductsGoodsServicesAdapter adapter;
    private ProgressBar progressBar;                        // прогрес бар для отображения загрузки списка,
    // на время загрузки с сервера
    private TextView emptyText;                             // если в списке нет продуктов
    /**
     * Set from the first response. Later pages are appended to this same list, which is the one
     * held by the adapter.
     */
    private ArrayList<Product> products;            // список продуктов в категории
    private String categoryId;                              // id группы, которая выбрана пользователем
    private String storeId;                                 // id магазина
    /**
     * Set to true in onLoadMore and cleared when that page request ends.
     */
    private boolean loading;                                // состояние подгрузки страницы
    /**
     * Starts at 1 for the first page. onLoadMore raises it before each request, and a failed
     * request lowers it again.
     */
    private int page = 1;                                   // текущая страница для подгрузки
    /**
     * Stays 0 unless the first response reports more than one page, and in that case Paginate is
     * never attached.
     */
    private int pageCount = 0;                              // сколько всего страниц

    public FoodFragment() {
        super(R.layout.fragment_children_list_product);
    }

    /*
     * создаём новый фрагмент
     *
     * @param storeId            id магазина
     * @param categories         выбранные категории товаров и услуг
     * @return                   новый экземпляр класса
     */
    public static FoodFragment newInstance(String storeId, String categories) {
        FoodFragment fragment = new FoodFragment();

        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onViewCreated.
        bundle.putString("shop_id", storeId);
        bundle.putString("category_id", categories);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = (TextView) view.findViewById(R.id.productIsEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarListProduct);
        recyclerView = (RecyclerView) view.findViewById(R.id.listProduct);

        Bundle bundle = getArguments();
        if (bundle != null) {
            storeId = bundle.getString("shop_id");
            categoryId = bundle.getString("category_id");
            // Both ids are needed for the request. If either is missing, nothing loads and the
            // progress bar stays visible.
            if (storeId != null && categoryId != null) {
                loadProducts();
            }
        }

        // нажимаем на продукт из списка, чтобы открыть детальное описание продукта
        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // A position for which the adapter returns no product opens nothing.
                if (adapter.getProduct(position) != null) {
                    addFragment(ProductDetailFragment.newInstance(adapter.getProduct(position).getId()));
                }
            }
        });
    }

    /*
     * загружаем список продуктов, которые находятся в данной категории
     */
    private void loadProducts() {
        Map<String, String> params = new HashMap<>();

        // если текущее местоположение известно, передаём его координаты
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        // Coordinates are sent only when a current location is known. Otherwise the request goes
        // out without lat and lng.
        if (currentLocation != null) {
            params.put("lat", String.valueOf(currentLocation.latitude));
            params.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetFoodListProductRequest request = new GetFoodListProductRequest(SessionManager.getToken(),
                storeId, categoryId, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    progressBar.setVisibility(View.GONE);

                    // If the fragment is no longer attached to an activity, the empty-list branch
                    // runs instead, because the adapter is built with the activity.
                    if (response.getFoodProducts() != null && !response.getFoodProducts().isEmpty() && getActivity() != null) {
                        products = response.getFoodProducts();
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        adapter = new ListProductsGoodsServicesAdapter(getActivity(), getContext(), products);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapter);

                        // pages is a string parsed with Integer.valueOf, so a non-numeric value
                        // throws NumberFormatException. For example, "3" sets pageCount to 3 while
                        // page is still 1, so onLoadMore later requests pages 2 and 3.
                        if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                            pageCount = Integer.valueOf(response.getPages());
                            Paginate.with(recyclerView, FoodFragment.this)
                                    .addLoadingListItem(true).build();
                        }
                    } else {
                        // если список пуст
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.section_is_empty);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // ответа от сервера нет
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                // разбираем ошибки с сервера
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String toast = ApiHelper.errorMessage.getMessage();
                    showToast(toast);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        showToast(message);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /*
     * загружаем следующую страницу с товарами, для работы бесконечной подгрузки
     * @param page     номер загружаемой страницы
     */
    private void loadPage(String page) {
        // Sends the same location parameters as loadProducts, so every page is requested under the
        // same conditions.
        Map<String, String> params = new HashMap<>();

        // если текущее местоположение известно, передаём его координаты
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        if (currentLocation != null) {
            params.put("lat", String.valueOf(currentLocation.latitude));
            params.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetFoodListProductPageCountRequest request = new GetFoodListProductPageCountRequest(SessionManager.getToken(),
                storeId, categoryId, params, page, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    if (response.getFoodProducts() != null && !response.getFoodProducts().isEmpty()) {
                        // Appending to products, the list the adapter holds, is enough for
                        // notifyDataSetChanged to show the new rows.
                        products.addAll(response.getFoodProducts());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A failed page is asked for again on a later scroll.
                    FoodFragment.this.page--;
                }
                // loading is cleared on every path through the success listener so that Paginate
                // can ask for the next page.
                loading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page number is rolled back so that a later scroll asks for the same page
                // again.
                FoodFragment.this.page--;
                loading = false;
                // ответа от сервера нет
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                // разбираем ошибки с сервера
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String toast = ApiHelper.errorMessage.getMessage();
                    showToast(toast);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        showToast(message);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /*
     * метод вызывается для подгрузки дополнительной страницы
     */
    @Override
    public void onLoadMore() {
        // page is raised before the check. For example, with pageCount 3, the first call moves
        // page from 1 to 2 and requests "2". A page past pageCount is not requested.
        loading = true;
        page++;
        if (page <= pageCount) {
            loadPage(String.valueOf(page));
        }
    }

    /*
     * метод определяет, подгружаем ли мы страницу
     */
    @Override
    public boolean isLoading() {
        // Paginate does not call onLoadMore again while this returns true.
        return loading;
    }

    /*
     * метод определяет, является ли страница последней
     */
    @Override
    public boolean hasLoadedAllItems() {
        // Uses exact equality, and page is raised before its request is sent. For example, with
        // pageCount 3, this turns true as soon as page 3 is requested, not when it arrives.
        return page == pageCount;
    }
}
