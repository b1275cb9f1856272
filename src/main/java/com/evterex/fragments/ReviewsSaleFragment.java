/*
 * Shows the reviews screen for one sale: a header with the sale's image, title, average rating and
 * review count, and below it a paged list of comments. The sale comes from the fragment arguments.
 * onViewCreated fills the header and calls getComments, which loads page 1, builds the adapter and
 * binds Paginate when the server reports more than one page. Paginate then calls onLoadMore, which
 * has loadCommentsPage fetch the next page and append it. The fields page, pageCount and loading
 * tie these steps together, and bus events can reload the comments or refresh the rating while the
 * view exists.
 */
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
import com.evterex.adapters.CommentSaleAdapter;
import com.evterex.object.CommentSale;
import com.evterex.object.Sale;
import com.evterex.rest.GetCommentsSalePageCountRequest;
import com.evterex.rest.GetCommentsSaleRequest;
import com.evterex.rest.GetSaleDetailRequest;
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

public class ReviewsSaleFragment extends BaseFragment implements Paginate.Callbacks {

    /**
     * Sale being reviewed. It is set from the arguments and replaced by updateSaleDetail, and its
     * id goes with every request here.
     */
    private Sale sale;
    /**
     * Backing list for the adapter. It is replaced by each first-page load and extended in place
     * by later pages.
     */
    private ArrayList<CommentSale> comments;
    private RecyclerView recyclerView;
    private CommentSaleAdapter adapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * True while a next-page request is outstanding; Paginate reads it through isLoading.
     */
    private boolean loading;
    /**
     * Current Paginate binding, kept so that a reload can unbind it first.
     */
    private Paginate paginate;
    /**
     * Last page asked for. getComments resets it to 1, onLoadMore raises it, and a failed page
     * request lowers it.
     */
    private int page;
    /**
     * Page total from the first-page response. It stays 0 until a response reports more than one
     * page.
     */
    private int pageCount = 0;
    private RatingBar ratingBar;
    private TextView ratingText;
    private TextView reviewsCount;

    public ReviewsSaleFragment() {
        super(R.layout.fragment_reviews_sale);
    }

    /**
     * Stores the sale under "sale", the key onViewCreated reads it back from.
     */
    public static ReviewsSaleFragment newInstance(Sale sale) {
        final Bundle args = new Bundle();
        args.putSerializable("sale", sale);
        final ReviewsSaleFragment fragment = new ReviewsSaleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen view is sent only when analytics is on and a tracker exists.
        if (EvterexApplication.analyticsEnabled) {
            final EvterexApplication application = EvterexApplication.getInstance();
            final Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.marketing_campaign_reviews_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registered before the first load and unregistered in onDestroyView, so bus events arrive
        // only while the view exists.
        BusHelper.bus.register(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.listReviewsSale);
        emptyText = (TextView) view.findViewById(R.id.notComments);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarComments);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        final RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.action_bar_buyer);
        final ImageView saleImage = (ImageView) view.findViewById(R.id.saleImage);
        TextView nameSale = (TextView) view.findViewById(R.id.nameSale);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBarReviews);
        ratingText = (TextView) view.findViewById(R.id.textRatingBarReviews);
        reviewsCount = (TextView) view.findViewById(R.id.reviewsCountReviews);
        final ImageView buttonAddComment = (ImageView) view.findViewById(R.id.buttonAddComment);
        actionBar.setBackgroundResource(R.drawable.photo_shadow);

        final Bundle args;
        // Without arguments or a sale, nothing is loaded and the header keeps its layout values.
        if ((args = getArguments()) != null) {
            sale = (Sale) args.getSerializable("sale");
            if (sale != null) {
                // Called directly with a null event; getComments ignores its parameter.
                getComments(null);
                // Both the white background and the image load happen only for a non-empty URL.
                if (!sale.getImageUrl().equals("")) {
                    saleImage.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
                    Picasso.with(getContext()).load(sale.getImageUrl()).into(saleImage);
                }
                nameSale.setText(sale.getTitle());
                ratingText.setText(sale.getAvgRating());
                // The average rating must parse as a float, for example "3.5"; otherwise
                // Float.parseFloat throws NumberFormatException.
                ratingBar.setRating(Float.parseFloat(sale.getAvgRating()));
                // A count of "7" shows as "(7)". An empty count leaves the layout text.
                if (!sale.getReviewsCount().equals("")) {
                    String reviewsCountText = "(" + sale.getReviewsCount() + ")";
                    reviewsCount.setText(reviewsCountText);
                }
            }
        }

        buttonAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when no sale was passed in.
                if (sale != null) {
                    if (!SessionManager.isLoggedIn())
                        showLoginPrompt(getContext().getResources().getString(R.string.add_comment), getContext().getResources().getString(R.string.add_comment_register));
                    else {
                        final DialogFragment dialog = AddCommentSaleDialogFragment.newInstance(sale);
                        // Request code 3 marks this fragment as the dialog's target, reachable
                        // through getTargetFragment.
                        dialog.setTargetFragment(ReviewsSaleFragment.this, 3);
                        dialog.show(getFragmentManager(), "AddCommentSale");
                    }
                }
            }
        });

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon behaves like the system back key.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Also the bus handler for UpdateCommentsSale, so a posted event reloads from page 1. A 200
     * answer with comments replaces both the list and the adapter. When pages is above 1,
     * pageCount is stored and Paginate is rebound, with any earlier binding unbound first.
     * Example: pages "4" sets pageCount to 4 while page stays 1.
     */
    @Subscribe
    public void getComments(BusHelper.UpdateCommentsSale event) {
        // Every answer hides the spinner. The empty text returns only when a 200 response has no
        // comments.
        emptyText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Reset before the request so that a reload starts paging over.
        page = 1;
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                progressBar.setVisibility(View.GONE);
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getCommentSales() != null && !response.getCommentSales().isEmpty()) {
                            comments = response.getCommentSales();
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new CommentSaleAdapter(getContext(), comments);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            // Create paginate
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                pageCount = Integer.valueOf(response.getPages());
                                if (paginate != null)
                                    paginate.unbind();
                                paginate = Paginate.with(recyclerView, ReviewsSaleFragment.this)
                                        .addLoadingListItem(true)
                                        .build();
                            }
                        }
                        else
                            emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // No HTTP answer at all, such as a timeout or no connection, shows the network
                // error.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                // Messages held in ApiHelper.errorMessage are shown next as toasts: the single
                // message, then each listed error.
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorMessage = ApiHelper.errorMessage.getMessage();
                    showToast(errorMessage);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorMessage : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorMessage);
                    }
                }
            }
        };
        // sale.getId() is read here, so sale must be set. The request is tagged through
        // addRequestTag and then queued.
        GetCommentsSaleRequest request = new GetCommentsSaleRequest(SessionManager.getToken(), sale.getId(), listener, errorListener);
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Bus handler for UpdateSaleDetail. It refetches the sale and, on a 200 answer with a sale,
     * replaces the field, posts UpdateSaleRating for other subscribers and refreshes the rating
     * header. The comment list stays as it is.
     */
    @Subscribe
    public void updateSaleDetail(BusHelper.UpdateSaleDetail event) {
        // Passed to the request as an empty map.
        final Map<String, String> data = new HashMap<>();
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getSale() != null) {
                            sale = response.getSale();
                            // Posted before the header changes, so subscribers get the new sale
                            // even if parsing its rating below throws.
                            BusHelper.bus.post(new BusHelper.UpdateSaleRating(sale));
                            ratingText.setText(sale.getAvgRating());
                            ratingBar.setRating(Float.parseFloat(sale.getAvgRating()));
                            if (!sale.getReviewsCount().equals("")) {
                                String reviewsCountText = "(" + sale.getReviewsCount() + ")";
                                reviewsCount.setText(reviewsCountText);
                            }
                        }
                    }
                }
            }
        };
        // Same reporting as in getComments, with no spinner to hide.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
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
                    for (String errorMessage : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorMessage);
                    }
                }
            }
        };
        GetSaleDetailRequest request = new GetSaleDetailRequest(SessionManager.getToken(), sale.getId(), data, listener, errorListener);
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Fetches one later page, given as a decimal string such as "2", and appends it to comments.
     * It relies on comments and adapter from a successful getComments; Paginate is bound only
     * after both are set.
     */
    private void loadCommentsPage(final String page) {
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Every answer ends the load; one that is not 200 steps the page back, so a later
                // scroll asks for it again.
                loading = false;
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getCommentSales() != null && !response.getCommentSales().isEmpty()) {
                            // Earlier pages stay in place, and notifyDataSetChanged redraws the
                            // whole list.
                            comments.addAll(response.getCommentSales());
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ReviewsSaleFragment.this.page--;
                    }
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failed page is asked for again on a later scroll.
                loading = false;
                ReviewsSaleFragment.this.page--;
                // Example: a failed page 2 sets page back to 1, so the next scroll requests "2"
                // again.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorMessage = ApiHelper.errorMessage.getMessage();
                    showToast(errorMessage);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorMessage : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorMessage);
                    }
                }
            }
        };
        GetCommentsSalePageCountRequest request = new GetCommentsSalePageCountRequest(SessionManager.getToken(), sale.getId(), page, listener, errorListener);
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated.
        BusHelper.bus.unregister(this);
    }

    @Override
    public void onLoadMore() {
        // Set before the request so Paginate holds off further loads. It is cleared when the page
        // request ends.
        loading = true;
        // Example with pageCount 3: calls raise page to 2 and then 3, requesting "2" and then "3".
        page++;
        // Past pageCount, no request is sent.
        if (page <= pageCount)
            loadCommentsPage(String.valueOf(page));
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // True once page equals pageCount, for example after page 3 of 3 has been asked for.
        return page == pageCount;
    }
}
