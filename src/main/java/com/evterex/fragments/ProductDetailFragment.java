/*
 * Shows the detail screen for one product, whose id comes from the fragment arguments. Creating
 * the view binds the widgets and sends two requests: one for the product detail and one to record
 * the product in the user's history. A successful detail response fills the views and the photo
 * slider, then starts a request for the product's shop; the shop it returns is kept for the
 * address click, which opens a map. The held product detail is shared by the click handlers, the
 * basket request and the rating bus event, which replaces it. The bus subscription lasts from
 * onViewCreated to onDestroyView, and slider auto-cycling runs from onResume to onStop.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.MapStoreFromProductDetailActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.StoreAndProductPhotoDetailActivity;
import com.evterex.object.ProductDetail;
import com.evterex.object.Store;
import com.evterex.rest.AddHistoryProductRequest;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.GetProductDetailRequest;
import com.evterex.rest.GetStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;
import com.evterex.utils.ReceiveLocation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.daimajia.slider.library.Transformers.DefaultTransformer;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the slider click and page change callbacks itself, so the index of the visible page
 * can be tracked and passed on when a photo is tapped.
 */
public class ProductDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private NestedScrollView productScrollView;
    private RelativeLayout actionLayout;
    private ProgressBar progressBar;

    private RelativeLayout ratingLayout;
    private TextView ratingText;
    private RatingBar ratingBar;
    private TextView reviewsCountText;
    private TextView reviewsCountLabel;

    private RelativeLayout actionBarBuyer;

    private SliderLayout photoSlider;

    private LinearLayout manufacturerLayout;
    private TextView nameText;
    private ImageView manufacturerLogoImage;
    private ImageView partnerLogo;
    private TextView manufacturerNameText;
    private TextView storeTitleText;
    private TextView storeDistanceText;
    private TextView descriptionText;
    private TextView priceText;

    /**
     * Null until the first detail response with status 200 and a detail arrives;
     * updateProductRating can later replace it with the detail carried by a bus event.
     */
    private ProductDetail productDetail;
    /**
     * Set only when the shop request returns status 200; until then it stays null and the address
     * click does nothing.
     */
    private Store store;

    /**
     * Index of the slider page last reported by onPageSelected, starting at 0; handed to the photo
     * viewer so it opens on the same photo.
     */
    private int currentPhotoPosition;


    /**
     * Hands the layout resource for this screen to the BaseFragment constructor.
     */
    public ProductDetailFragment() {
        super(R.layout.fragment_product_deteail);
    }

    /**
     * Stores the id under "product_id", the key onViewCreated reads back; a null id means no
     * detail or history request is ever sent.
     */
    public static ProductDetailFragment newInstance(String productId) {
        Bundle params = new Bundle();
        params.putString("product_id", productId);
        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A screen view hit is sent only when the application-wide analytics flag is on and a
        // tracker is available; otherwise tracking is skipped silently.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.detail_shop_item_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registering here lets updateProductRating receive rating events while the view exists;
        // it is paired with the unregister call in onDestroyView.
        BusHelper.bus.register(this);

        productScrollView = (NestedScrollView) view.findViewById(R.id.layoutProduct);
        actionLayout = (RelativeLayout) view.findViewById(R.id.layoutAction);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarProduct);

        actionBarBuyer = (RelativeLayout) view.findViewById(R.id.action_bar_buyer);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);

        ratingLayout = (RelativeLayout) view.findViewById(R.id.layoutRatingBar);
        ratingText = (TextView) view.findViewById(R.id.textRatingBar);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        reviewsCountText = (TextView) view.findViewById(R.id.reviewsCount);
        reviewsCountLabel = (TextView) view.findViewById(R.id.countReviews);

        photoSlider = (SliderLayout) view.findViewById(R.id.photoProduct);
        PagerIndicator pagerIndicator = (PagerIndicator) view.findViewById(R.id.indicatorPhotoProduct);

        manufacturerLayout = (LinearLayout) view.findViewById(R.id.layoutInfoLogoStore);
        nameText = (TextView) view.findViewById(R.id.nameProduct);
        manufacturerLogoImage = (ImageView) view.findViewById(R.id.imageLogoStore);
        partnerLogo = (ImageView) view.findViewById(R.id.logoUcat);
        manufacturerNameText = (TextView) view.findViewById(R.id.nameLogoStore);
        storeTitleText = (TextView) view.findViewById(R.id.titleStore);
        storeDistanceText = (TextView) view.findViewById(R.id.storeDistance);
        descriptionText = (TextView) view.findViewById(R.id.descriptionProduct);
        priceText = (TextView) view.findViewById(R.id.priceProductDetail);

        ImageView buttonAddBasket = (ImageView) view.findViewById(R.id.buttonAddBasket);

        LinearLayout layoutReviewsProduct = (LinearLayout) view.findViewById(R.id.layoutReviewsProduct);
        LinearLayout layoutAddress = (LinearLayout) view.findViewById(R.id.layoutAddress);

        // The requests are queued before the listeners below are attached, but Volley delivers
        // responses on the main thread after this method returns, so the views and listeners are
        // ready when a response is handled.
        Bundle args = getArguments();
        if(args != null) {
            String productId = args.getString("product_id");
            if(productId != null) {
                loadProductDetail(productId);
                addToHistory(productId);
            }
        }

        // The slider uses the pager indicator from this layout, and this fragment is told of page
        // changes so currentPhotoPosition stays current.
        photoSlider.setCustomIndicator(pagerIndicator);
        photoSlider.addOnPageChangeListener(this);

        layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both objects are needed for the map extras; the store only arrives after the
                // product detail has loaded, so taps made before that are ignored.
                if (store != null && productDetail != null) {

                    Intent myIntent = new Intent(getActivity(), MapStoreFromProductDetailActivity.class);
                    myIntent.putExtra("shop_id", store.getId());
                    myIntent.putExtra("lat", store.getLat());
                    myIntent.putExtra("lng", store.getLng());
                    myIntent.putExtra("is_open", store.getOpen());
                    myIntent.putExtra("section_id", store.getSectionId());
                    myIntent.putExtra("distance", productDetail.getDistance());
                    myIntent.putExtra("title", productDetail.getShopTitle());

                    startActivity(myIntent);
                }
            }
        });

        layoutReviewsProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reviews screen through the base class, passing whatever product detail
                // is held at the moment of the tap.
                addFragment(ReviewsProductFragment.newInstance(productDetail));
            }
        });

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        buttonAddBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get a login prompt built from two string resources instead of a basket
                // request; only a logged-in session reaches addToBasket.
                if (!SessionManager.isLoggedIn()) {
                    showLoginPrompt(getContext().getResources().getString(R.string.add_product)
                            , getContext().getResources().getString(R.string.basket_register));
                } else {
                    addToBasket();
                }
            }
        });

        partnerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the partner's site with an ACTION_VIEW intent, so the device picks the app
                // that handles the address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStop() {
        // Auto-cycling is stopped while the screen is not visible and started again in onResume,
        // so the slider does not keep paging in the background.
        photoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onResume() {
        photoSlider.startAutoCycle();
        super.onResume();
    }

    /**
     * Sends the session token, the product id and, when a current location is known, its latitude
     * and longitude as strings; with no location fix the request carries no coordinates.
     */
    private void loadProductDetail(String productId) {

        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetProductDetailRequest request = new GetProductDetailRequest(SessionManager.getToken(),productId,params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if(response != null) {

                            // Only status 200 with a non-null detail updates the screen; any other
                            // response leaves the progress bar showing and the content hidden.
                            if(response.getStatusCode() == 200 && response.getProductDetail() != null){

                                productDetail = response.getProductDetail();

                                progressBar.setVisibility(View.GONE);

                                productScrollView.setVisibility(View.VISIBLE);
                                actionLayout.setVisibility(View.VISIBLE);
                                ratingLayout.setVisibility(View.VISIBLE);

                                // The shop request is chained here because it needs the shop id
                                // that only the detail response provides.
                                loadStore(productDetail.getShopId());
                                
                                // A non-empty value from getUcatPresent shows the partner logo; an
                                // empty one hides it.
                                if(!productDetail.getUcatPresent().equals("")){
                                    partnerLogo.setVisibility(View.VISIBLE);
                                } else {
                                    partnerLogo.setVisibility(View.GONE);
                                }

                                ratingText.setText(productDetail.getAvgRating());
                                ratingBar.setRating(Float.parseFloat(productDetail.getAvgRating()));

                                // An empty count leaves both review texts as they are. For "7" the
                                // count text becomes "(7)" and the label "7"; for "150" the text
                                // becomes "(150)" and the label "99+".
                                if(!productDetail.getReviewsCount().equals("")){
                                    String reviewsText = "("+productDetail.getReviewsCount()+")";
                                    reviewsCountText.setText(reviewsText);

                                    if(Integer.parseInt(productDetail.getReviewsCount()) > 100){
                                        reviewsCountLabel.setText("99+");
                                    }else{
                                        reviewsCountLabel.setText(productDetail.getReviewsCount());
                                    }
                                }

                                // A non-empty price gets the money suffix resource appended, so
                                // "250" is shown as "250" followed by that suffix; an empty price
                                // hides the price view.
                                if (!"".equals(productDetail.getPrice())) {
                                    String moneyLabel = productDetail.getPrice()+getContext().getString(R.string.money);
                                    priceText.setText(moneyLabel);
                                }else{
                                    priceText.setVisibility(View.GONE);
                                }

                                // The title set here is set again by the unit branch below; with a
                                // title "Milk" and a unit "1 l" the name reads "Milk 1 l".
                                nameText.setText(productDetail.getTitle());
                                
                                if(!productDetail.getUom().equals("")){
                                    nameText.setText(String.format("%s %s",productDetail.getTitle(),productDetail.getUom()));
                                }else{
                                    nameText.setText(productDetail.getTitle());
                                }

                                // An empty manufacturer title hides the whole manufacturer block.
                                // Otherwise the name is shown and the logo is loaded
                                // asynchronously by Picasso, or the logo view is hidden when no
                                // logo address is given.
                                if (!productDetail.getManufacturerTitle().equals("")) {

                                    manufacturerLayout.setVisibility(View.VISIBLE);

                                    manufacturerNameText.setText(productDetail.getManufacturerTitle());

                                    if(!productDetail.getManufacturerLogo().equals("")){
                                        Picasso.with(getContext())
                                                .load(productDetail.getManufacturerLogo())
                                                .into(manufacturerLogoImage);
                                    } else {
                                        manufacturerLogoImage.setVisibility(View.GONE);
                                    }
                                } else {
                                    manufacturerLayout.setVisibility(View.GONE);
                                }

                                storeTitleText.setText(productDetail.getShopTitle());

                                // The distance string is parsed as a double and formatted to two
                                // decimals in the device locale, then the distance suffix resource
                                // is appended: "1.5" becomes "1.50", or "1,50" in a comma-decimal
                                // locale. An empty distance leaves the text unchanged.
                                if(!"".equals(productDetail.getDistance())){

                                    double distance = Double.valueOf(productDetail.getDistance());

                                    String distanceLabel = String.format(Locale.getDefault(), "%.2f", distance)+
                                            getContext().getString(R.string.distance);
                                    storeDistanceText.setText(distanceLabel);
                                }

                                descriptionText.setText(productDetail.getDescription());

                                // With photos, the slider gets a white background, the buyer
                                // action bar gets a shadow so it stays readable over the images,
                                // and one slider page is added per image address. Without photos,
                                // the action bar is made transparent.
                                if(!productDetail.getImages().isEmpty()){
                                    photoSlider.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
                                    // The request runs once per view, so the slider is still empty
                                    // here and gets the held detail's images once.
                                    if (productDetail.getImages().size() > 0) {
                                        actionBarBuyer.setBackgroundResource(R.drawable.photo_shadow);

                                        for(String url:productDetail.getImages()){
                                            photoSlider.addSlider(new DefaultSliderView(getContext())
                                                    .image(url)
                                                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                                                    .setOnSliderClickListener(ProductDetailFragment.this));
                                        }

                                        // Called after the pages are added, since the choice of
                                        // transformer depends on how many images the detail holds.
                                        setupPagerTransformer();
                                    }
                                } else {
                                    actionBarBuyer.setBackgroundResource(R.color.transparent);
                                }
                            }
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply came back, so a generic network error
                // is shown. Any message and each listed error found in the shared static
                // ApiHelper.errorMessage is then shown as its own toast.
                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null){
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });

        // The request is tagged through the base class before it is queued.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Receives a bus event carrying an updated product detail, replaces the held detail and
     * refreshes only the rating, the review count and its label, using the same rules as the first
     * load; the other views keep their values.
     */
    @Subscribe
    public void updateProductRating(BusHelper.UpdateProductRating event){
        this.productDetail = event.productDetail;

        ratingText.setText(productDetail.getAvgRating());
        ratingBar.setRating(Float.parseFloat(productDetail.getAvgRating()));

        if(!productDetail.getReviewsCount().equals("")){
            String reviewsText = "("+productDetail.getReviewsCount()+")";
            reviewsCountText.setText(reviewsText);

            if(Integer.parseInt(productDetail.getReviewsCount()) > 100){
                reviewsCountLabel.setText("99+");
            }else{
                reviewsCountLabel.setText(productDetail.getReviewsCount());
            }
        }
    }

    /**
     * Fetches the shop with the session token, an empty parameter map and the flag true; a status
     * other than 200 leaves store unchanged, and errors are reported the same way as for the
     * detail request.
     */
    private void loadStore(String storeId) {

        Map<String, String> params = new HashMap<>();

        GetStoreRequest request = new GetStoreRequest(SessionManager.getToken(), storeId,
                params, true, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if(response != null){

                    if(response.getStatusCode() == 200){
                        store = response.getStore();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null){
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });

        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Reads the held product detail for the shop and item ids and sends the fixed item type
     * "shop_item"; status 201 means the item was added.
     */
    private void addToBasket() {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", productDetail.getShopId());
        params.put("item_id", productDetail.getId());
        params.put("item_type", "shop_item");

        AddObjectBasketRequest request = new AddObjectBasketRequest(SessionManager.getToken(),params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if(response != null){
                            if(response.getStatusCode() == 201){

                                showToast(productDetail.getTitle()+" "+getContext()
                                        .getString(R.string.added_to_cart));
                                // Posting this event lets other subscribers update their basket
                                // count after a successful add.
                                BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null){
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });

        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Records the product in the user's viewing history; a status 200 reply only writes a debug
     * log, while failures are reported like the other requests.
     */
    private void addToHistory(final String id) {
        AddHistoryProductRequest request = new AddHistoryProductRequest(SessionManager.getToken(),id,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if(response != null && response.getStatusCode() == 200){
                            Logs.debug("Добавленно в историю");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null){
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });

        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Picks the page transition from the held detail's image count.
     */
    private void setupPagerTransformer() {

        if (productDetail.getImages().size() <= 1) {
            // A single photo gets no page transition
            photoSlider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float position) {
                }
            });
        } else {
            // Two or more photos use the library's default transition.
            photoSlider.setPagerTransformer(true, new DefaultTransformer());
        }

    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Opens the full-screen photo viewer with the complete image list and the current page
        // index, so the viewer starts on the photo that was tapped; nothing happens while no
        // detail or no image is held.
        if(productDetail != null && !productDetail.getImages().isEmpty()){
            Intent intent = new Intent(getActivity(), StoreAndProductPhotoDetailActivity.class);
            intent.putExtra("url_photo", productDetail.getImages());
            intent.putExtra("current_photo", currentPhotoPosition);
            startActivity(intent);
        }
    }
    /**
     * Scroll progress is not needed; only the selected page matters, so this callback is left
     * empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the index used by onSliderClick in step with the visible page, whether it was
        // reached by a swipe or by auto-cycling.
        currentPhotoPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops rating events from reaching this fragment after its views are gone;
        // it mirrors the register call in onViewCreated.
        BusHelper.bus.unregister(this);
    }
}
