/*
 * Shows the reviews screen for one product: a header with the product's image, name, average
 * rating and review count, and below it a paged list of comments. The product comes from the
 * fragment arguments. onViewCreated fills the header and calls getComments, which loads page 1,
 * builds the adapter and binds Paginate when the server reports more than one page. Paginate then
 * drives onLoadMore, which asks loadCommentsPage for the next page and appends it to the same
 * list. The fields page, pageCount and loading are shared between these steps, and bus events can
 * reload the comments or refresh the rating while the view exists.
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
import com.evterex.adapters.CommentProductAdapter;
import com.evterex.object.CommentProduct;
import com.evterex.object.ProductDetail;
import com.evterex.rest.GetCommentsProductPageCountRequest;
import com.evterex.rest.GetCommentsProductRequest;
import com.evterex.rest.GetProductDetailRequest;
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

public class ReviewsProductFragment extends BaseFragment implements Paginate.Callbacks {

    /**
     * Product being reviewed. It is set from the arguments and replaced by updateProductDetail,
     * and every request here sends its id.
     */
    private ProductDetail product;
    /**
     * Backing list for the adapter. It is replaced by each first-page load and grown in place by
     * later pages before notifyDataSetChanged.
     */
    private ArrayList<CommentProduct> comments;
    private RecyclerView recyclerView;
    private CommentProductAdapter adapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * True from onLoadMore until the page request answers; Paginate reads it through isLoading to
     * avoid overlapping loads.
     */
    private boolean loading;
    /**
     * Current Paginate binding, kept so that a reload can unbind it before binding a new one.
     */
    private Paginate paginate;
    /**
     * Last page asked for. getComments resets it to 1, onLoadMore raises it, and a failed page
     * request lowers it again.
     */
    private int page;
    /**
     * Page total taken from the first-page response. It stays 0 until a response reports more than
     * one page.
     */
    private int pageCount = 0;
    private RatingBar ratingBar;
    private TextView ratingText;
    private TextView reviewsCount;

    public ReviewsProductFragment() {
        super(R.layout.fragment_reviews_product);
    }

    /**
     * Stores the product under "product_detail", the key onViewCreated reads it back from.
     */
    public static ReviewsProductFragment newInstance(ProductDetail product) {
        final Bundle args = new Bundle();
        args.putSerializable("product_detail", product);
        final ReviewsProductFragment fragment = new ReviewsProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen view is reported only when analytics is on and the application has a tracker.
        if (EvterexApplication.analyticsEnabled) {
            final EvterexApplication application = EvterexApplication.getInstance();
            final Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.shop_item_reviews_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registered before the first load and unregistered in onDestroyView, so bus events reach
        // this fragment only while its view exists.
        BusHelper.bus.register(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.listReviewsProduct);
        emptyText = (TextView) view.findViewById(R.id.notComments);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarComments);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        final RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.action_bar_buyer);
        final ImageView productImage = (ImageView) view.findViewById(R.id.productImage);
        TextView nameProduct = (TextView) view.findViewById(R.id.nameProduct);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBarReviews);
        ratingText = (TextView) view.findViewById(R.id.textRatingBarReviews);
        reviewsCount = (TextView) view.findViewById(R.id.reviewsCountReviews);
        final ImageView buttonAddComment = (ImageView) view.findViewById(R.id.buttonAddComment);
        actionBar.setBackgroundResource(R.drawable.photo_shadow);

        final Bundle args;
        // Without arguments or a product, nothing is loaded and the header keeps its layout
        // values.
        if ((args = getArguments()) != null) {
            product = (ProductDetail) args.getSerializable("product_detail");
            if (product != null) {
                // Called directly with a null event; getComments does not read its parameter.
                getComments(null);
                if (!product.getImages().isEmpty()) {
                    productImage.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
                    // The loop runs once, so only the image at index 0 is loaded. An empty link
                    // leaves the white background showing.
                    for (int i = 0; i < 1; i++) {
                        final String link = product.getImages().get(i);
                        if (!link.equals(""))
                            Picasso.with(getContext()).load(link).into(productImage);
                    }
                }
                nameProduct.setText(product.getTitle());
                // A unit of measure follows the title after a space, so title "Milk" with uom "1
                // l" shows "Milk 1 l". An empty uom shows the title alone.
                if (!product.getUom().equals(""))
                    nameProduct.setText(String.format("%s %s", product.getTitle(), product.getUom()));
                else
                    nameProduct.setText(product.getTitle());
                ratingText.setText(product.getAvgRating());
                // The average rating must be a numeric string such as "4.5", which is shown both
                // as text and as stars; otherwise Float.parseFloat throws NumberFormatException.
                ratingBar.setRating(Float.parseFloat(product.getAvgRating()));
                // A count of "12" shows as "(12)". An empty count leaves the layout text as it is.
                if (!product.getReviewsCount().equals("")) {
                    String reviewsCountText = "(" + product.getReviewsCount() + ")";
                    reviewsCount.setText(reviewsCountText);
                }
            }
        }

        buttonAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when no product was passed in.
                if (product != null) {
                    if (!SessionManager.isLoggedIn())
                        showLoginPrompt(getContext().getResources().getString(R.string.add_comment), getContext().getResources().getString(R.string.add_comment_register));
                    else {
                        final DialogFragment dialog = AddCommentProductDialogFragment.newInstance(product);
                        // Makes this fragment the dialog's target with request code 1, so the
                        // dialog can reach it through getTargetFragment.
                        dialog.setTargetFragment(ReviewsProductFragment.this, 1);
                        dialog.show(getFragmentManager(), "AddCommentProduct");
                    }
                }
            }
        });

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon acts like the system back key.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Also the bus handler for UpdateCommentsProduct, so a posted event reloads the list from page
     * 1. A 200 answer with comments replaces both the list and the adapter. When pages is above 1,
     * pageCount is recorded and Paginate is rebound, with any earlier binding unbound first so
     * only one set of callbacks watches the list. Example: pages "3" sets pageCount to 3 while
     * page stays 1, ready for onLoadMore.
     */
    @Subscribe
    public void getComments(BusHelper.UpdateCommentsProduct event) {
        // Spinner shows while loading and is hidden when the request ends. The empty text returns
        // only when a 200 response has no comments.
        emptyText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Reset before the request so that a reload starts paging over, even after earlier pages
        // were appended.
        page = 1;
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                progressBar.setVisibility(View.GONE);
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getCommentProducts() != null && !response.getCommentProducts().isEmpty()) {
                            comments = response.getCommentProducts();
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new CommentProductAdapter(getContext(), comments);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            // Create paginate
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                pageCount = Integer.valueOf(response.getPages());
                                if (paginate != null)
                                    paginate.unbind();
                                paginate = Paginate.with(recyclerView, ReviewsProductFragment.this)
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
                // A null networkResponse means no HTTP answer came back, as with a timeout or no
                // connection, so the network error is shown.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                // Messages held in ApiHelper.errorMessage are shown next as toasts: the single
                // message first, then each entry of its error list.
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
        // product.getId() is read here, so product must already be set. The request is tagged
        // through addRequestTag before it joins the queue.
        GetCommentsProductRequest request = new GetCommentsProductRequest(SessionManager.getToken(), product.getId(), listener, errorListener);
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Bus handler for UpdateProductDetail. It refetches the product and, on a 200 answer with a
     * product, replaces the field, posts UpdateProductRating with the new product for other
     * subscribers and refreshes the rating header. The comment list is left as it is.
     */
    @Subscribe
    public void updateProductDetail(BusHelper.UpdateProductDetail event) {
        // Passed to the request as an empty map.
        final Map<String, String> data = new HashMap<>();
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getProductDetail() != null) {
                            product = response.getProductDetail();
                            // Posted before the header is updated, so subscribers receive the new
                            // product even if parsing its rating below throws.
                            BusHelper.bus.post(new BusHelper.UpdateProductRating(product));
                            ratingText.setText(product.getAvgRating());
                            ratingBar.setRating(Float.parseFloat(product.getAvgRating()));
                            if (!product.getReviewsCount().equals("")) {
                                String reviewsCountText = "(" + product.getReviewsCount() + ")";
                                reviewsCount.setText(reviewsCountText);
                            }
                        }
                    }
                }
            }
        };
        // Reports failures the same way getComments does, but this request has no spinner to hide.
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
        GetProductDetailRequest request = new GetProductDetailRequest(SessionManager.getToken(), product.getId(), data, listener, errorListener);
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Fetches one later page, given as a decimal string such as "2", and appends it to comments.
     * It needs comments and adapter from a successful getComments; Paginate is bound only after
     * both are set.
     */
    private void loadCommentsPage(final String page) {
        final Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getCommentProducts() != null && !response.getCommentProducts().isEmpty()) {
                            // Appending keeps earlier pages in place, and notifyDataSetChanged
                            // redraws the whole list.
                            comments.addAll(response.getCommentProducts());
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A failed page is asked for again on a later scroll.
                        ReviewsProductFragment.this.page--;
                    }
                }
                // Cleared on every answer, a null one included, so Paginate may ask for the next
                // page.
                loading = false;
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Steps back so the next onLoadMore asks for the same page. Example: a failed page
                // 3 sets page to 2, and the next scroll requests "3" again.
                ReviewsProductFragment.this.page--;
                loading = false;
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
        GetCommentsProductPageCountRequest request = new GetCommentsProductPageCountRequest(SessionManager.getToken(), product.getId(), page, listener, errorListener);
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
        // Set before the request so Paginate holds off further loads while one is in flight. It is
        // cleared when the page request ends.
        loading = true;
        // Example with pageCount 3: two calls raise page to 2 and then 3, requesting "2" and then
        // "3".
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
