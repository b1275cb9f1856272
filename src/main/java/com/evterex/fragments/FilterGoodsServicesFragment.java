/*
 * Shows a checklist of categories for one tab of one store. It either reuses a list passed in the
 * arguments or fetches first-level categories from the server and puts an "all" row in front of
 * them. Taps flip the filter status of items in the shared filters list, and row 0 flips every row
 * at once. When the view is destroyed, the list is posted on the Otto bus. The event type is
 * chosen from the parent id of the first real category, and the tab number is sent along with it.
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
import com.evterex.adapters.FilterGoodsServicesAdapter;
import com.evterex.object.GoodsServicesStore;
import com.evterex.rest.GetActiveGoodsServicesStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Выбор фильтра для еды и непродовольственных товаров, для услуг.
 */
public class FilterGoodsServicesFragment extends BaseFragment {
    /**
     * Built once a list is available, either from the arguments or from a successful response, and
     * read by the item click listener.
     */
    private FilterGoodsServicesAdapter adapter;

    /**
     * When loaded here, index 0 is the "all" row and the categories follow from index 1. Items are
     * toggled in place, and the same list is posted in onDestroyView.
     */
    private ArrayList<GoodsServicesStore> filters;  // список категорий
    private ListView filterList;        // список подкатегорий
    private ProgressBar progressBar;    // прогрес бар для отображения загрузки списка, на время загрузки
    // с сервера
    private TextView emptyText;         // если в списке нет категорий
    /**
     * 0, 1 or 2 picks the parent id sent to the server, and the value is passed back unchanged in
     * the bus event.
     */
    private int tabSelected;             // номер активного таба Еда, Непродовольственные и Услуги

    public FilterGoodsServicesFragment() {
        super(R.layout.fragment_filter_goods_services);
    }

    /*
     * создаём новый фрагмент
     *
     * @param tabSelected    номер активного таба Еда, Непродовольственные, Услуги
     * @param shopId         id магазина
     * @param filters        список выбранных категорий
     * @return               новый экземпляр класса
     */
    public static FilterGoodsServicesFragment newInstance(int tabSelected, String shopId, ArrayList<GoodsServicesStore> filters) {
        FilterGoodsServicesFragment fragment = new FilterGoodsServicesFragment();

        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onViewCreated.
        bundle.putInt("tab_selected", tabSelected);
        bundle.putString("shop_id", shopId);
        // A null list here makes onViewCreated fetch the categories from the server instead of
        // showing this list.
        bundle.putSerializable("filter", filters);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        filterList = (ListView) view.findViewById(R.id.listFilters);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarFilter);
        emptyText = (TextView) view.findViewById(R.id.filterIsEmpty);

        Bundle bundle = getArguments();
        if (bundle != null) {
            tabSelected = bundle.getInt("tab_selected");
            String shopId = bundle.getString("shop_id");
            filters = (ArrayList<GoodsServicesStore>) bundle.getSerializable("filter");
            // A list passed in is shown at once with no request, so the progress bar is hidden
            // right away.
            if (filters != null) {
                adapter = new FilterGoodsServicesAdapter(getContext(), R.layout.item_filter_goods_services, filters);
                filterList.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            } else {
                // загружаем категории товаров или услуг: 0 - еда, 1 - непродовольственные, 2 - услуги
                switch (tabSelected) {
                    // Any tab value other than 0, 1 or 2 matches no case, so nothing is requested
                    // and the progress bar stays visible.
                    case 0:
                        loadFilters(shopId, "4");
                        break;
                    case 1:
                        loadFilters(shopId, "128");
                        break;
                    case 2:
                        loadFilters(shopId, "300");
                        break;
                }
            }
        }

        // The clicked row's current status decides the new one. For example, if "all" is checked,
        // tapping it clears every row, the "all" row included. Otherwise it checks every row.
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoodsServicesStore filter = adapter.getFilterItem(position);
                if (filter != null) {
                    // Row 0 acts on the whole list, and every other row flips only itself.
                    if (position == 0) {
                        // первый элемент "все" снимает или ставит отметку у всех категорий
                        if (filter.getFilterStatus()) {
                            for (GoodsServicesStore item : filters) {
                                item.setFilterStatus(false);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            for (GoodsServicesStore item : filters) {
                                item.setFilterStatus(true);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // меняем статус категории на противоположный
                        if (filter.getFilterStatus()) {
                            filter.setFilterStatus(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            filter.setFilterStatus(true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /*
     * загружаем список категорий в зависимости от выбранной вкладки еда, непродовольственные или
     * услуги
     *
     * @param shopId         id магазина
     * @param parentId       категория (еда, непродовольственные, услуги)
     */
    private void loadFilters(String shopId, String parentId) {
        // формируем данные, чтобы отправить их на сервер
        Map<String, String> params = new HashMap<>();
        // parent_id comes from the tab switch in onViewCreated, lvl is always "1", and shop_id
        // comes from the arguments.
        params.put("parent_id", parentId);
        params.put("lvl", "1");
        params.put("shop_id", shopId);

        GetActiveGoodsServicesStoreRequest request = new GetActiveGoodsServicesStoreRequest(SessionManager.getToken(), params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // A null response or a status other than 200 changes nothing on screen, so
                        // the progress bar stays visible.
                        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            if (response.getGoodsServicesStores() != null && !response.getGoodsServicesStores().isEmpty()) {

                                progressBar.setVisibility(View.GONE);

                                // The server's list becomes the shared filters list. The "all" row
                                // is inserted at index 0, so the server's first category moves to
                                // index 1.
                                filters = response.getGoodsServicesStores();
                                // первым элементом добавляем пункт "все"
                                filters.add(0, new GoodsServicesStore(getContext().getResources().getString(R.string.all_selected)));

                                adapter = new FilterGoodsServicesAdapter(getContext(), R.layout.item_filter_goods_services, filters);
                                filterList.setAdapter(adapter);
                            } else {
                                // With an empty result, filters stays null because this request
                                // runs only when no list was passed in. onDestroyView then posts
                                // nothing.
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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

    /**
     * The event is posted before super.onDestroyView. It is chosen from the parent id of the
     * element at index 1, the first category after the "all" row. For example, a list whose first
     * category has parent id "128" is posted as UpdateFilterNonFood. Any other parent id posts
     * nothing.
     */
    @Override
    public void onDestroyView() {
        // отправляем список фильтров для соответствующей категории (еда, непродовольственные, услуги)
        if (filters != null && !filters.isEmpty()) {
            switch (filters.get(1).getParentId()) {
                case "4":
                    BusHelper.bus.post(new BusHelper.UpdateFilterFood(filters, tabSelected));
                    break;
                case "128":
                    BusHelper.bus.post(new BusHelper.UpdateFilterNonFood(filters, tabSelected));
                    break;
                case "300":
                    BusHelper.bus.post(new BusHelper.UpdateFilterServices(filters, tabSelected));
                    break;
            }
        }
        super.onDestroyView();
    }
}
