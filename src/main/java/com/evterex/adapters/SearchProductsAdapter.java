/*
 * Binds a list of products to search rows and lets a signed-in user add a product to the basket
 * from its row. getView fills one cached row per product (name with unit, price, shop title,
 * formatted distance) and wires the basket icon. A tap on that icon either shows a sign-in prompt
 * or calls addProductToBasket, which queues an AddObjectBasketRequest with the session token. A
 * 201 response toasts and posts a basket-count event on BusHelper.bus; errors show a network
 * dialog and toasts taken from ApiHelper.errorMessage.
 */
package com.evterex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.VolleyError;
import com.evterex.LoginActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Product;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A plain ArrayAdapter without section headers; count, item and id all derive from the products
 * list and the position.
 */
public class SearchProductsAdapter extends ArrayAdapter {

    /**
     * The same list passed to the superclass. getCount, getItem and getView all index it, so
     * positions stay in step.
     */
    private ArrayList<Product> products;
    /**
     * Host for dialogs and the login intent. When it is null, only the network error dialog is
     * skipped.
     */
    private Activity activity;


    /**
     * Returns the typed Product, so getItem and getProduct agree for every position.
     */
    @Override
    public Object getItem(int position) {
        return this.getProduct(position);
    }

    public SearchProductsAdapter(Activity activity, Context context, int resource, ArrayList<Product> objects) {
        super(context, resource, objects);
        this.products = objects;
        this.activity = activity;
    }


    @Override
    public int getCount() {
        return products.size();
    }

    public Product getProduct(int position) {
        return products.get(position);
    }

    /**
     * The id is the position itself, so it changes when the list is reordered and does not
     * identify a product.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row with the same name, price and distance rules as the product section of
     * SearchAllAdapter, reusing the holder stored in the view tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Product product = getProduct(position);
        final ViewHolder holder;
        if (convertView == null) {
            // Create the view holder and set it to tag
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_products, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Get view holder back out for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // With a unit, the name becomes title plus " /" plus unit, so "Milk" and "1 l" give "Milk
        // /1 l". An empty unit shows the title alone.
        if (!product.getUnit().equals("")) {
            String name = product.getTitle() + " /" + product.getUnit();
            holder.name.setText(name);
        } else {
            holder.name.setText(product.getTitle());
        }

        // The money suffix is appended to the raw price string. An empty price hides the view
        // instead of showing the bare suffix.
        if (!product.getPrice().equals("")) {
            String price = product.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.price.setText(price);
            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        holder.storeTitle.setText(product.getShopTitle());

        // An empty distance hides the view. Otherwise the string is parsed as a double, so "0.25"
        // shows as "0.25" and "3" as "3.00" before the distance suffix, in the device locale's
        // decimal format. A non-numeric value throws NumberFormatException.
        if (!"".equals(product.getDistance())) {
            holder.storeDistance.setVisibility(View.VISIBLE);
            double distance = Double.valueOf(product.getDistance()).doubleValue();
            String distanceFinal = String.format(Locale.getDefault(), "%.2f", distance) +  parent.getContext().getResources().getString(R.string.distance);
            holder.storeDistance.setText(distanceFinal);
        } else {
            holder.storeDistance.setVisibility(View.GONE);
        }

        // Re-set on every bind so the captured product matches this position after the view is
        // recycled.
        holder.addShoppingList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checked at tap time. Logged-out users get a yes/no dialog where yes opens
                // LoginActivity; the product is not added either way, so another tap is needed
                // after signing in.
                if (!com.evterex.SessionManager.isLoggedIn()) {
                    new SweetAlertDialog(activity)
                            .setTitleText(getContext().getResources().getString(R.string.add_product))
                            .setContentText(getContext().getResources().getString(R.string.basket_register))
                            .showCancelButton(true)
                            .setCancelText(getContext().getResources().getString(R.string.no))
                            .setConfirmText(getContext().getResources().getString(R.string.yes))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                    sDialog.cancel();
                                }
                            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            }).show();
                } else {
                    addProductToBasket(product);
                }

            }
        });

        return convertView;
    }

    /**
     * Posts the product's shop and item ids with item_type "shop_item" and the session token. The
     * call returns at once and the outcome arrives in the listeners.
     */
    public void addProductToBasket(final Product product) {
        final String shopItem = "shop_item";

        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", product.getShopId());
        params.put("item_id", product.getId());
        params.put("item_type", shopItem);

        AddObjectBasketRequest request = new AddObjectBasketRequest(SessionManager.getToken(), params, new com.android.volley.Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Success needs both a non-null response and status 201. It then toasts the title
                // plus added_to_cart and posts UpdateCountObjectBasket(true) on the bus; other
                // statuses are ignored.
                if (response != null) {
                    if (response.getStatusCode() == 201) {
                        final CharSequence text = product.getTitle() + " " + getContext().getString(R.string.added_to_cart);
                        final int duration = Toast.LENGTH_SHORT;

                        final Toast toast = Toast.makeText(getContext(), text, duration);
                        toast.show();
                        BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No networkResponse means no HTTP reply arrived, so a connection error dialog is
                // shown when an activity is available.
                if (error.networkResponse == null && activity != null) {
                    new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getContext().getResources().getString(R.string.error_network))
                            .setContentText(getContext().getResources().getString(R.string.check_connection))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                   sDialog.cancel();
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            }).show();
                }

                // Messages come from the shared static ApiHelper.errorMessage, not from the error
                // argument: one toast for its message and one per entry in its errors list.
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    final int duration = Toast.LENGTH_SHORT;

                    final Toast toast = Toast.makeText(getContext(), message, duration);
                    toast.show();
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        final int duration = Toast.LENGTH_SHORT;

                        final Toast toast = Toast.makeText(getContext(), message, duration);
                        toast.show();
                    }
                }
            }
        });
        ApiHelper.addToRequestQueue(request);

    }

    /**
     * Caches the five views of item_search_products, found once when the row is inflated.
     */
    public static class ViewHolder {
        public final TextView name;
        public final TextView price;
        public final TextView storeTitle;
        public final TextView storeDistance;
        public final ImageView addShoppingList;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.nameProductsSearch);
            price = (TextView) view.findViewById(R.id.priceProductsSearch);
            storeTitle = (TextView) view.findViewById(R.id.titleStoreSearchProduct);
            storeDistance = (TextView) view.findViewById(R.id.storeDistanceSearchProduct);
            addShoppingList = (ImageView) view.findViewById(R.id.addShoppingListSearchProduct);
        }
    }

}
