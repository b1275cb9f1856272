package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.CommentStoreAdapter;
import com.evterex.object.CommentStore;
import com.evterex.object.Store;
import com.evterex.rest.GetCommentsStorePageCountRequest;
import com.evterex.rest.GetCommentsStoreRequest;
import com.evterex.rest.GetStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.paginate.Paginate;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment Reviews.
 */

public class ReviewsStoreFragment extends BaseFragment implements Paginate.Callbacks {
    private RecyclerView reviewsList;
    private CommentStoreAdapter adapter;
    private ArrayList<CommentStore> comments;
    private Store store;
    private TextView emptyCommentsText, ratingText, reviewsCountText;
    private RatingBar ratingBar;
    private ProgressBar progressBar;
    private Paginate paginate;
    private boolean isLoading;
    /**
     * page holds the last page requested and starts at Java's default 0 until getComments sets it
     * to 1. pageCount stays 0 unless the server reports more than one page.
     */
    private int page, pageCount = 0;

    /**
     * Constructor por defecto de Reviews.
     */

    public ReviewsStoreFragment() {
        super(R.layout.fragment_reviews_store);
    }

    /**
     * retornar nuevo fragmento de Reviews a travez de la nueva instancia.
     *
     * @param store objeto de la tienda.
     * @param urlPhoto url imagen de representación de la tienda.
     * @return el fragmento de Reviews luego de haber sido creado.
     */

    public static ReviewsStoreFragment newInstance(Store store, String urlPhoto) {
        // These keys must match the ones read back in onViewCreated, namely "store" and
        // "url_photo".
        Bundle bundle = new Bundle();
        bundle.putSerializable("store", store);
        bundle.putString("url_photo", urlPhoto);
        ReviewsStoreFragment fragment = new ReviewsStoreFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Analytics are sent only when enabled in EvterexApplication and a tracker exists.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication evterexApplication = EvterexApplication.getInstance();
            Tracker tracker = evterexApplication.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.shop_reviews_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registering makes the @Subscribe methods getComments and updateStoreDetail receive bus
        // events. It is paired with the unregister in onDestroyView.
        BusHelper.bus.register(this);

        reviewsList = (RecyclerView) rootView.findViewById(R.id.listReviewsStore);

        //Mensaje que se mostrará cuando la tienda no contenga comentarios
        emptyCommentsText = (TextView) rootView.findViewById(R.id.notComments);

        //Barra de progreso mientras se cargan los comentarios.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarComments);
        //Inicialización de la Action Bar
        ImageView buttonBackBuyer = (ImageView) rootView.findViewById(R.id.imageBackButtonBuyer);
        RelativeLayout actionBar = (RelativeLayout) rootView.findViewById(R.id.action_bar_buyer);

        //Inicialización de imagen, nombre y dirección de la tienda.
        ImageView storeImage = (ImageView) rootView.findViewById(R.id.storeImage);
        TextView nameStore = (TextView) rootView.findViewById(R.id.nameStore);
        TextView textAddressStore = (TextView) rootView.findViewById(R.id.textAddressStore);

        //Inicialización de rating bar, valoración y cantidad de valoraciones
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBarReviews);
        ratingText = (TextView) rootView.findViewById(R.id.textRatingBarReviews);
        reviewsCountText = (TextView) rootView.findViewById(R.id.reviewsCountReviews);

        //Boton añadir comentarios
        ImageView buttonAddComment = (ImageView) rootView.findViewById(R.id.buttonAddComment);

        actionBar.setBackgroundResource(R.drawable.photo_shadow);
        Bundle bundle = getArguments();

        if (bundle != null) {
            store = (Store) bundle.getSerializable("store");
            String urlPhoto = bundle.getString("url_photo");

            if (store != null) {

                // This is called directly with a null event, which works because the method never
                // reads its parameter. It stays inside the store check because the request needs
                // store.getId().
                getComments(null);

                // The photo is loaded only for a non-empty URL, and the white background is set
                // before Picasso fills the image.
                if (urlPhoto != null && !urlPhoto.equals("")) {
                    storeImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    Picasso.with(getContext()).load(urlPhoto).into(storeImage);
                }

                nameStore.setText(store.getTitle());
                textAddressStore.setText(store.getAddress());

                ratingText.setText(store.getRating());
                // The same rating string is shown as text and parsed into a float for the bar, so
                // both always display the same value.
                ratingBar.setRating(Float.parseFloat(store.getRating()));

                // An empty review count leaves the previous text as it was. Otherwise a count such
                // as "12" is shown as "(12)".
                if (!store.getReviews().equals("")) {
                    String reviews = "(" + store.getReviews() + ")";
                    reviewsCountText.setText(reviews);
                }
            }
        }

        //Evento dirigido a la opción de añadir un comentario a la tienda solo si se ha iniciado sesión.
        buttonAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored when no store was passed, because the dialog is built from the
                // store.
                if (store != null) {
                    if (!SessionManager.isLoggedIn()) {
                        showLoginPrompt(getContext().getResources().getString(R.string.add_comment),
                                getContext().getResources().getString(R.string.add_comment_register));
                    } else {
                        DialogFragment dialogFragment = AddCommentStoreDialogFragment.newInstance(store);
                        // The dialog is given this fragment as its target with request code 2, so
                        // it can report back to it.
                        dialogFragment.setTargetFragment(ReviewsStoreFragment.this, 2);
                        dialogFragment.show(getFragmentManager(), "AddCommentStore");
                    }
                }
            }
        });

        //Evento para retornar a la vista anterior
        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Metodo que permite obtener los comentarios pertenecientes a la tienda.
     * @param updateCommentsStore objeto de la clase UpdateCommentsStore.
     */

    @Subscribe
    public void getComments(BusHelper.UpdateCommentsStore updateCommentsStore) {
        emptyCommentsText.setVisibility(View.INVISIBLE);
        //Haciendo visible el mensaje al usuario de que estarán cargando datos y este debe esperar.
        progressBar.setVisibility(View.VISIBLE);
        // Every call restarts from page 1, so this method serves both as the first load and as a
        // full reload when an UpdateCommentsStore event is posted.
        page = 1;

        //Petición para obtener los comentarios de la tienda.
        GetCommentsStoreRequest getCommentsStoreRequest =
                new GetCommentsStoreRequest(SessionManager.getToken(), store.getId(),
                        new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session response) {

                                //Desactivando el mensaje de progreso
                                progressBar.setVisibility(View.GONE);

                                //Si la respuesta del servidor es un objeto diferente al habitual
                                if (response == null || response.getStatusCode() != 200) {
                                    emptyCommentsText.setVisibility(View.VISIBLE);
                                    return;
                                }

                                //Si response.getCommentStores no está vacio ni es nulo entonces
                                //se introduce la data en el arreglo comentarios y se llena
                                //el RecyclerView.
                                if (response.getCommentStores() != null && !response.getCommentStores().isEmpty()) {

                                    // The first page replaces the list, and later pages are
                                    // appended to this same list object in loadCommentsPage, so
                                    // the adapter built just below sees them after
                                    // notifyDataSetChanged.
                                    comments = response.getCommentStores();

                                    reviewsList.setLayoutManager(new LinearLayoutManager(getContext()));

                                    adapter = new CommentStoreAdapter(getContext(), comments);

                                    reviewsList.setAdapter(adapter);
                                    reviewsList.setItemAnimator(new DefaultItemAnimator());

                                    // Paging is set up only when the server reports more than one
                                    // page. For example, pages "3" gives pageCount 3, and
                                    // onLoadMore then requests pages 2 and 3.
                                    if (response.getPages() != null
                                            && Integer.valueOf(response.getPages()) > 1){
                                        pageCount = Integer.valueOf(response.getPages());

                                        // A reload can build a new Paginate, so the previous one
                                        // is unbound first; otherwise two instances would stay
                                        // attached to the same RecyclerView and both would call
                                        // onLoadMore.
                                        if (paginate != null) {
                                            paginate.unbind();
                                        }

                                        paginate = Paginate.with(reviewsList, ReviewsStoreFragment.this)
                                                .addLoadingListItem(true)
                                                .build();
                                    }
                                }
                                else {
                                    //sino mostraremos un mensaje al usuario indicando que la tienda no posee comentarios
                                    emptyCommentsText.setVisibility(View.VISIBLE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressBar.setVisibility(View.GONE);
                                // A null networkResponse means no HTTP response arrived at all.
                                // The messages below come from the shared ApiHelper.errorMessage,
                                // not from this error object.
                                if (error.networkResponse == null) {
                                    showNetworkError();
                                }

                                //Si se genera un error en la petición se muestra el mensaje al usuario
                                if (ApiHelper.errorMessage.getMessage() != null) {
                                    String errorMessage = ApiHelper.errorMessage.getMessage();
                                    showToast(errorMessage);
                                }

                                //Si se genera un arreglo de mensajes se mostrará el arreglo de mensajes por pantalla
                                if (ApiHelper.errorMessage.getErrors() != null) {
                                    for (String message : ApiHelper.errorMessage.getErrors()) {
                                        showToast(message);
                                    }
                                }
                            }
                        });

        //A la petición obtenida se le agregara un tag
        addRequestTag(getCommentsStoreRequest);
        //Se realiza la petición
        ApiHelper.addToRequestQueue(getCommentsStoreRequest);
    }

    /**
     * Metodo que obtiene una página de comentarios de la tienda.
     *
     * @param page número de la página.
     */

    private void loadCommentsPage(String page) {

        //Petición para obtener los comentarios de la tienda.
        GetCommentsStorePageCountRequest getCommentsStorePageCountRequest =
                new GetCommentsStorePageCountRequest(SessionManager.getToken(), store.getId(), page,
                        new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session response) {

                                //Si la respuesta del servidor es un objeto diferente al habitual
                                if (response == null || response.getStatusCode() != 200) {
                                    // A failed page is asked for again on a later scroll.
                                    ReviewsStoreFragment.this.page--;
                                    isLoading = false;
                                    return;
                                }

                                //Si response.getCommentStores no está vacio ni es nulo entonces
                                //se introduce la data en el arreglo comentarios y se llena
                                //el RecyclerView.
                                if (response.getCommentStores() != null && !response.getCommentStores().isEmpty()) {
                                    // New comments are appended to the list built by getComments.
                                    comments.addAll(response.getCommentStores());
                                    adapter.notifyDataSetChanged();
                                }
                                isLoading = false;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ReviewsStoreFragment.this.page--;
                                isLoading = false;
                                if (error.networkResponse == null) {
                                    showNetworkError();
                                }

                                //Si se genera un error en la petición se muestra el mensaje al usuario
                                if (ApiHelper.errorMessage.getMessage() != null) {
                                    String errorMessage = ApiHelper.errorMessage.getMessage();
                                    showToast(errorMessage);
                                }

                                //Si se genera un arreglo de mensajes se mostrará el arreglo de mensajes por pantalla
                                if (ApiHelper.errorMessage.getErrors() != null) {
                                    for (String message : ApiHelper.errorMessage.getErrors()) {
                                        showToast(message);
                                    }
                                }
                            }
                        });

        //A la petición obtenida se le agregara un tag
        addRequestTag(getCommentsStorePageCountRequest);
        //Se realiza la petición
        ApiHelper.addToRequestQueue(getCommentsStorePageCountRequest);
    }

    /**
     * Metodo que permite obtener la información de la tienda.
     *
     * @param updateStoreDetail objeto de la clase UpdateStoreDetail.
     */

    @Subscribe
    public void updateStoreDetail(BusHelper.UpdateStoreDetail updateStoreDetail){
        // An empty parameter map is sent with the store request.
        Map<String, String> params = new HashMap<>();
        GetStoreRequest getStoreRequest =
                new GetStoreRequest(SessionManager.getToken(), store.getId(), params, true,
                        new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session response) {

                                //Si la respuesta del servidor es un objeto diferente al habitual
                                if (response == null || response.getStatusCode() != 200 || response.getStore() == null) {
                                    return;
                                }

                                // The stored store is replaced so that later comment and detail
                                // requests use the refreshed object.
                                store = response.getStore();

                                // Other subscribers get the new rating before this screen updates
                                // its own views.
                                BusHelper.bus.post(new BusHelper.UpdateStoreRating(store));

                                ratingText.setText(store.getRating());
                                ratingBar.setRating(Float.parseFloat(store.getRating()));

                                // This follows the same rule as in onViewCreated: "12" becomes
                                // "(12)", and an empty value changes nothing.
                                if (!store.getReviews().equals("")) {
                                    String reviews = "(" + store.getReviews() + ")";
                                    reviewsCountText.setText(reviews);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse == null) {
                                    showNetworkError();
                                }

                                //Si se genera un error en la petición se muestra el mensaje al usuario
                                if (ApiHelper.errorMessage.getMessage() != null) {
                                    String errorMessage = ApiHelper.errorMessage.getMessage();
                                    showToast(errorMessage);
                                }

                                //Si se genera un arreglo de mensajes se mostrará el arreglo de mensajes por pantalla
                                if (ApiHelper.errorMessage.getErrors() != null) {
                                    for (String message : ApiHelper.errorMessage.getErrors()) {
                                        showToast(message);
                                    }
                                }
                            }
                        });

        //A la petición obtenida se le agregara un tag
        addRequestTag(getStoreRequest);
        //Se realiza la petición
        ApiHelper.addToRequestQueue(getStoreRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the register in onViewCreated, so bus events stop reaching
        // this fragment once its views are destroyed.
        BusHelper.bus.unregister(this);
    }

    @Override
    public void onLoadMore() {
        // page is incremented before the bound check. With pageCount 3, successive calls request
        // "2" and then "3".
        isLoading = true;
        page++;
        if (page <= pageCount){
            loadCommentsPage(String.valueOf(page));
        }
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // This uses equality rather than a greater-than test, so it reports everything loaded once
        // onLoadMore has moved page onto the last page.
        return page == pageCount;
    }
}
