/*
 * Displays a list of products in a RecyclerView, each row showing title, shop, an optional price
 * and distance, a Picasso-loaded image and a basket button. Tapping the button either asks a guest
 * to log in, through a dialog that opens LoginActivity, or calls addToBasket, which queues a
 * Volley request through ApiHelper with the session token. A 201 reply shows a toast and posts a
 * basket-count update on BusHelper.bus. Errors show a network dialog and any messages held in
 * ApiHelper.errorMessage. The activity is used for dialogs and for starting activities; the
 * context is used for resources, toasts and Picasso.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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

public class ListProductsGoodsServicesAdapter
        extends RecyclerView.Adapter<ListProductsGoodsServicesAdapter.RecyclerViewHolder> {

    private Context context;
    private Activity activity;
    /**
     * The list passed in is stored as is, so the adapter and its caller share one list, and every
     * bind and getItemCount read it directly.
     */
    private ArrayList<Product> products;

    public ListProductsGoodsServicesAdapter(Activity act, Context ctx, ArrayList<Product> products) {
        this.products = products;
        context = ctx;
        activity = act;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_list_product, viewGroup, false);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        holder.titleText.setText(products.get(position).getTitle());
        holder.storeTitle.setText(products.get(position).getShopTitle());
        // An empty price hides the price view; otherwise the R.string.money suffix is appended, so
        // "250" is shown as "250" followed by that string. Visibility is set in both branches
        // because holders are recycled.
        if (!products.get(position).getPrice().equals("")) {
            String priceText =
                    products.get(position).getPrice() + context.getResources().getString(R.string.money);
            holder.priceText.setText(priceText);
            holder.priceText.setVisibility(View.VISIBLE);
        } else {
            holder.priceText.setVisibility(View.GONE);
        }

        // Distance is a string that must parse as a double. It is shown with two decimals in the
        // device locale, so "1.5" becomes "1.50" (or "1,50" where the comma is the decimal
        // separator), followed by the distance suffix.
        if (!"".equals(products.get(position).getDistance())) {
            double distance = Double.valueOf(products.get(position).getDistance());
            String distanceText =
                    String.format(Locale.getDefault(), "%.2f", distance) +
                            context.getResources().getString(R.string.distance);
            holder.distanceText.setText(distanceText);
            holder.distanceText.setVisibility(View.VISIBLE);

        } else {
            holder.distanceText.setVisibility(View.GONE);
        }

        // The scale is reset to CENTER_CROP on every bind because a recycled holder may still
        // carry FIT_CENTER from an earlier successful load, and the placeholder and error image
        // should stay cropped.
        holder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (!products.get(position).getImage().equals("")) {
            Picasso.with(context).load(products.get(position).getImage()).placeholder(
                    R.drawable.cover_photo).error(R.drawable.cover_photo).into(holder.productImage,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            // Only a product image that loads successfully switches to FIT_CENTER
                            // so it is shown whole; onError leaves the cropped cover image in
                            // place.
                            holder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // Cancelling any request still pending for this recycled view keeps an earlier row's
            // image from landing on top of the cover photo.
            Picasso.with(context).cancelRequest(holder.productImage);
            holder.productImage.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.cover_photo));
            holder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // A new listener replaces the one from the holder's previous row on every bind, and it
        // captures this bind's position.
        holder.addBasketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests get a yes/no dialog in which "yes" opens LoginActivity and closes the
                // dialog and "no" only closes it; the product is not added in either case.
                if (!SessionManager.isLoggedIn()) {
                    new SweetAlertDialog(activity).setTitleText(
                            context.getResources().getString(R.string.add_product)).setContentText(
                            context.getResources().getString(R.string.basket_register)).showCancelButton(
                            true).setCancelText(context.getResources().getString(R.string.no)).setConfirmText(
                            context.getResources().getString(R.string.yes)).setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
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
                    addToBasket(products.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Returns null when position equals the item count, for example 5 in a five-item list, so a
     * caller can probe one past the end. Other out-of-range positions go to ArrayList.get and
     * throw.
     */
    public Product getProduct(int position) {
        if (position == getItemCount()) return null;
        else return products.get(position);
    }

    /**
     * Sends the product's shop id, its item id, the fixed item type "shop_item" and the current
     * session token. The request runs asynchronously on the ApiHelper queue, so the listeners fire
     * later.
     */
    public void addToBasket(final Product product) {
        String itemType = "shop_item";

        Map<String, String> params = new HashMap<>();
        params.put("shop_id", product.getShopId());
        params.put("item_id", product.getId());
        params.put("item_type", itemType);


        AddObjectBasketRequest addObjectBasketRequest = new AddObjectBasketRequest(
                SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session session) {
                // Only status 201 counts as added, and any other status or a null session is
                // ignored without notice. The bus event lets other screens refresh the basket
                // count.
                if (session != null && session.getStatusCode() == 201) {
                    Toast toast = Toast.makeText(context,
                            product.getTitle() + " " + context.getString(R.string.added_to_cart),
                            Toast.LENGTH_SHORT);
                    toast.show();

                    BusHelper.bus.post(
                            new BusHelper.UpdateCountObjectBasket(true));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No response at all means the server could not be reached
                if (volleyError.networkResponse == null && activity != null) {
                    // The dialog needs the activity, so it is skipped when none was given, and
                    // both of its buttons just close it.
                    new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE).setTitleText(
                            context.getResources().getString(R.string.error_network)).setContentText(
                            context.getResources().getString(R.string.check_connection)).setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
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

                // Server messages are read from the shared ApiHelper.errorMessage, not from
                // volleyError, so they show whatever that object holds when this runs. The main
                // message, then each entry of the errors list, gets its own short toast.
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    Toast toast = Toast.makeText(context, errorText, Toast.LENGTH_SHORT);
                    toast.show();
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        Toast toast = Toast.makeText(context, errorText, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        ApiHelper.addToRequestQueue(addObjectBasketRequest);
    }

    /**
     * Holds a row's views, looked up once for each inflated item_list_product layout so that
     * binding avoids repeated findViewById calls.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        ImageView productImage;
        TextView titleText;
        TextView storeTitle;
        TextView priceText;
        ImageView addBasketButton;
        TextView distanceText;

        private RecyclerViewHolder(View view) {
            super(view);
            productImage = (ImageView) view.findViewById(R.id.imageProduct);
            titleText = (TextView) view.findViewById(R.id.titleProduct);
            storeTitle = (TextView) view.findViewById(R.id.titleStore);
            priceText = (TextView) view.findViewById(R.id.priceProduct);
            distanceText = (TextView) view.findViewById(R.id.distanceStore);
            addBasketButton = (ImageView) view.findViewById(R.id.addProductBasket);
        }
    }
}
