package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.DiscountsAdapter;
import com.evterex.object.Discount;
import com.evterex.rest.GetMyDiscountsRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ItemClickSupport;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Список скидок пользователя.
 */
public class DiscountsFragment extends BaseFragment {
    /**
     * Stays null until the first successful load, so bus events that arrive earlier are ignored in
     * updateListDiscounts.
     */
    private DiscountsAdapter adapter;

    private RecyclerView discountList;      // список скидок
    private ProgressBar progressBar;        // прогрес бар для отображения загрузки списка скидок

    public DiscountsFragment() {
        super(R.layout.fragment_discounts);
    }

    /**
     * The bus is registered here and unregistered in onDestroyView, so each created view adds
     * exactly one registration.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // устанавливаем Google Analytics, показ что пользователь просматривает список скидок
        if (EvterexApplication.analyticsEnabled) {
            // A screen view is sent only when the application flag is on and a tracker exists;
            // otherwise analytics is skipped without error.
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.discount_list_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // подключаем Otto для возможности прослушки событий
        BusHelper.bus.register(this);

        ImageView buttonBack = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        TextView nameTab = (TextView) view.findViewById(R.id.textBarSettings);
        // Both views must be bound before loadDiscounts runs, because its response callback writes
        // to discountList and progressBar.
        discountList = (RecyclerView) view.findViewById(R.id.listDiscounts);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarDiscount);

        // загружаем список скидок
        loadDiscounts();

        // кнопка "назад"
        buttonBack.setImageResource(R.drawable.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // устанавливаем название текущего фрагмента
        nameTab.setVisibility(View.VISIBLE);
        nameTab.setTextColor(ContextCompat.getColor(getContext(), R.color.text_button_mode_seller));
        nameTab.setText(R.string.discount);

        // показываем детальное описание скидки при нажатии на элемент списка
        ItemClickSupport.get(discountList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Position 0 is the blank placeholder Discount added in loadDiscounts, so it opens
                // nothing. From position 1 on, the row index equals the adapter index of a server
                // discount.
                if (position != 0) {
                    addFragment(DiscountDetailFragment.newInstance(adapter.getDiscount(position)));
                }
            }
        });
    }

    /*
     * загружаем список скидок
     */
    private void loadDiscounts() {
        // The list is rebuilt from scratch on every successful response, with the placeholder
        // always at index 0.
        GetMyDiscountsRequest request = new GetMyDiscountsRequest(SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // A null response or any status other than 200 leaves the progress bar
                        // visible and the list without an adapter.
                        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            progressBar.setVisibility(View.GONE);

                            // For example, 3 discounts from the server give 4 rows, and an empty
                            // or null server list gives just the placeholder row.
                            ArrayList<Discount> list = new ArrayList<>();
                            // первый элемент в списке пустой, нажатие на него не открывает скидку
                            list.add(0, new Discount());
                            // проверяем что ответ сервера не пустой, если пустой, то в списке только
                            // один элемент
                            if (response.getDiscounts() != null && !response.getDiscounts().isEmpty()) {
                                list.addAll(response.getDiscounts());
                            }

                            // The layout manager and adapter are set only here, so the list shows
                            // nothing until the first successful response.
                            discountList.setLayoutManager(new LinearLayoutManager(getContext()));
                            discountList.setItemAnimator(new DefaultItemAnimator());
                            adapter = new DiscountsAdapter(list);
                            discountList.setAdapter(adapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ответа от сервера нет
                        if (error.networkResponse == null) {
                            // With no network response, the shared ApiHelper.errorMessage is still
                            // checked below, so a network error and server messages can both
                            // appear.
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
        // The tag is added before the request is queued, so it is in place when the request enters
        // the queue.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /*
     * если в других классах были изменения в новых скидках, просто обновляем список скидок пользователя
     *
     * @param event событие шины, что произошли изменения в списке скидок пользователя
     */
    @Subscribe
    public void updateListDiscounts(BusHelper.UpdateNewDiscount event) {
        // This only redraws the rows already loaded. It sends no new request.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Without this unregister, the fragment would stay subscribed on the bus after its view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // отсоединяем Otto
        BusHelper.bus.unregister(this);
    }

}
