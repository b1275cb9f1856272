/*
 * Lists products in a RecyclerView, each row showing title, shop, optional price and distance, and
 * an image loaded with Picasso. Tapping the info area opens GoodsServicesActivity for the
 * product's shop with a tab index taken from its root category; tapping the basket button either
 * offers a logged-out user the login screen or sends an add-to-basket request on ApiHelper's
 * queue. A 201 reply shows a toast and posts UpdateCountObjectBasket(true) on the bus, while a
 * failure shows a network dialog and the messages held in ApiHelper.errorMessage. The activity
 * hosts dialogs and starts screens; the context supplies resources, toasts and Picasso.
 */
package com.evterex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.GoodsServicesActivity;
import com.evterex.LoginActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Product;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ListProductsAdapter extends RecyclerView.Adapter
{
    /**
     * Backing list; getItemCount, binding and the click handlers all read it by position.
     */
    private ArrayList<Product> products;
    private Context context;
    /**
     * Host for the dialogs and for the screens started from rows and from the login prompt.
     */
    private Activity activity;

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int i )
    {
        // The cast holds because inflateProductHolder creates only RecyclerViewHolder instances.
        bindProductView((RecyclerViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
    {
        return inflateProductHolder( viewGroup, i );
    }

    public ListProductsAdapter( Activity activity, final Context context,
                                ArrayList<Product> itemProducts )
    {
        this.products = itemProducts;
        this.context = context;
        this.activity = activity;
    }

    /**
     * viewType is ignored; every row uses the same layout.
     */
    public RecyclerViewHolder inflateProductHolder(ViewGroup parent, int viewType) {
        View itemLayoutView  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_product, parent, false);

        return new RecyclerViewHolder(itemLayoutView);
    }

    public void bindProductView( final RecyclerViewHolder holder, final int position )
    {
        holder.titleText.setText( products.get( position ).getTitle() );
        holder.storeText.setText( products.get( position ).getShopTitle() );

        // An empty price hides the price view, and setting VISIBLE in the other branch undoes that
        // on a recycled row; getPrice must not be null.
        if (!products.get( position ).getPrice().equals( "" )) {
            String price = products.get( position ).getPrice() +
                    context.getResources().getString( R.string.money );
            holder.priceText.setText( price );
            holder.priceText.setVisibility( View.VISIBLE );
        }
        else {
            holder.priceText.setVisibility( View.GONE );
        }

        if (!"".equals( products.get( position ).getDistance() )) {
            // Parsed as a double and shown with two decimals in the default locale, e.g. "0.456"
            // becomes "0.46" plus the distance suffix; non-numeric text throws
            // NumberFormatException.
            double distance = Double.valueOf( products.get( position ).getDistance() );
            String distanceText = String.format(Locale.getDefault(), "%.2f", distance)
                    + context.getResources().getString( R.string.distance );

            holder.distanceText.setText( distanceText );
            holder.distanceText.setVisibility( View.VISIBLE );
        }
        else {
            holder.distanceText.setVisibility( View.GONE );
        }

        // CENTER_CROP is set first so the placeholder and error drawable fill the view cropped,
        // and it resets a recycled view that an earlier load switched to FIT_CENTER. Only a
        // successful load switches to FIT_CENTER, so the whole product image is visible.
        holder.productImage.setScaleType( ImageView.ScaleType.CENTER_CROP );
        if (!products.get( position ).getImage().equals( "" )) {
            Picasso.with(context)
                    .load( products.get( position ).getImage() )
                    .placeholder( R.drawable.cover_photo )
                    .error( R.drawable.cover_photo )
                    .into(holder.productImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.productImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
        else {
            // With no image URL, a load still pending for this recycled view is cancelled and the
            // cover photo is shown cropped.
            Picasso.with(context).cancelRequest(holder.productImage);
            holder.productImage.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.cover_photo) );
            holder.productImage.setScaleType( ImageView.ScaleType.CENTER_CROP );
        }

        // The listener captures this bind's position and reads the product at click time, so the
        // list must still hold it at that index.
        holder.infoLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // for open correct category
                int idForOpen = 0;
                // Maps the root category to the tab index sent as id_for_open_goods_services: 0
                // gives 0, 128 gives 1, 300 gives 2, and any other id keeps 0, e.g. a product
                // under root category 300 opens index 2.
                switch (products.get( position ).getRootCategoryId()) {
                    case 0:
                        idForOpen = 0;
                        break;
                    case 128:
                        idForOpen = 1;
                        break;
                    case 300:
                        idForOpen = 2;
                        break;
                    default:
                        break;
                }

                Intent myIntent = new Intent(activity, GoodsServicesActivity.class);
                // The shop id is passed as getShopId returns it, the same value addToBasket sends
                // as shop_id.
                myIntent.putExtra("shop_id", products.get( position ).getShopId());
                myIntent.putExtra("id_for_open_goods_services", idForOpen );
                activity.startActivity(myIntent);
            }
        });

        holder.addBasketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A logged-out user gets a yes/no dialog: yes opens LoginActivity and closes the
                // dialog, no only closes it; in neither case is the product added.
                if (!SessionManager.isLoggedIn()) {

                    new SweetAlertDialog(activity)
                            .setTitleText(context.getResources().getString(R.string.add_product))
                            .setContentText(context.getResources().getString(R.string.basket_register))
                            .showCancelButton(true)
                            .setCancelText(context.getResources().getString(R.string.no))
                            .setConfirmText(context.getResources().getString(R.string.yes))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                    sweetAlertDialog.cancel();
                                }
                            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
                } else {
                    addToBasket( products.get( position ) );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Returns null for the position just past the last item; any other out-of-range position
     * throws from ArrayList.get.
     */
    public Product getProduct(int position) {
        Product product;
        if (position == getItemCount()) {
            product = null;
        } else {
            product = products.get(position);
        }
        return product;
    }

    /**
     * Sends shop_id, item_id and a fixed item_type of shop_item with the session token; the
     * request runs through ApiHelper's queue and its listeners fire later, which is why product is
     * final for use inside them.
     */
    public void addToBasket(final Product product) {

        String itemType = "shop_item";
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", product.getShopId());
        params.put("item_id", product.getId());
        params.put("item_type", itemType);

        AddObjectBasketRequest request = new AddObjectBasketRequest( SessionManager.getToken(),
                params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {

                if (response != null) {
                    // Only status 201 counts as added; a null response or any other status gives
                    // no feedback.
                    if (response.getStatusCode() == 201) {

                        Toast toast = Toast.makeText(context,
                                product.getTitle() + " "
                                        + context.getString(R.string.added_to_cart),
                                Toast.LENGTH_SHORT);
                        toast.show();

                        // Posted only after a 201, so subscribers hear of a change only for a
                        // confirmed add.
                        BusHelper.bus.post( new BusHelper.UpdateCountObjectBasket(true) );
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A missing networkResponse means no HTTP reply arrived, so a connection dialog is
                // shown, and only while an activity is available.
                if (error.networkResponse == null && activity != null) {
                    new SweetAlertDialog( activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(context.getResources()
                                    .getString( R.string.error_network) )
                            .setContentText(context.getResources()
                                    .getString( R.string.check_connection) )
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
                }

                // Messages come from the shared ApiHelper.errorMessage, not from error; the single
                // message and then each entry of its error list get their own toast.
                if (ApiHelper.errorMessage.getMessage() != null) {

                    String errorText = ApiHelper.errorMessage.getMessage();

                    Toast toast = Toast.makeText(context, errorText, Toast.LENGTH_SHORT);
                    toast.show();
                }
                // show toast error if response have list of errors
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        Toast toast = Toast.makeText(context, errorText, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }
        );
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Fields are package-private so bindProductView sets them directly; the constructor finds each
     * view once per inflated row.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        ImageView productImage;
        TextView titleText;
        TextView storeText;
        TextView priceText;
        TextView distanceText;
        ImageView addBasketButton;
        LinearLayout infoLayout;

        private RecyclerViewHolder(View itemView) {
            super( itemView );

            productImage = (ImageView) itemView.findViewById( R.id.imageProduct );
            titleText = (TextView) itemView.findViewById( R.id.titleProduct );
            storeText = (TextView) itemView.findViewById( R.id.titleStore );
            priceText = (TextView) itemView.findViewById( R.id.priceProduct );
            distanceText = (TextView) itemView.findViewById( R.id.distanceStore );
            addBasketButton = (ImageView) itemView.findViewById( R.id.addProductBasket );
            infoLayout = (LinearLayout) itemView.findViewById( R.id.layoutInfo );
        }
    }
}
