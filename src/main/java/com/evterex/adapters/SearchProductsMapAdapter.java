/*
 * Fills a map-search list with product rows and lets the user put a product into the basket from
 * its row. getView binds each row through a cached ViewHolder and wires the row's add button. A
 * click either asks a signed-out user to log in or calls addProductToBasket. That method queues an
 * AddObjectBasketRequest carrying the session token and reacts later through its listeners: a 201
 * reply shows a toast and posts a basket event on BusHelper.bus, and a failure shows a connection
 * dialog plus the messages held in ApiHelper.errorMessage. The list given to the constructor is
 * kept in products, and getCount and getProduct read that field directly.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchProductsMapAdapter  extends ArrayAdapter {

    /**
     * The constructor's list itself, not a copy, so items the caller adds or removes are reflected
     * in getCount and getProduct on their next call.
     */
    private ArrayList<Product> products;
    /**
     * Window for the login and error dialogs and the starter of LoginActivity; the superclass
     * Context from getContext() is used only for strings and toasts.
     */
    private Activity activity;

    @Override
    public Object getItem(int i) {
        // Returns the Product object itself, so code reading items from this adapter gets a
        // Product back.
        return getProduct(i);
    }

    public SearchProductsMapAdapter(Activity activity,Context context, int textViewResourceId, ArrayList<Product> object) {
        super(context, textViewResourceId, object);
        products = object;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    /**
     * Plain ArrayList.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Product getProduct(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable: after the list is reordered or
        // trimmed, the same id points at another product.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Declared final so the click listener below captures this row's product.
        final Product product = getProduct(position);
        ViewHolder holder;
        // A null convertView means there is no recycled row: the layout is inflated once and
        // tagged with its holder. A recycled row must come from this adapter so that its tag casts
        // to ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_search_products, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The unit is appended after " /" only when it is not empty, e.g. title Milk with unit l
        // shows "Milk /l", while an empty unit shows "Milk".
        if(!product.getUnit().equals("")) {
            final String nameWithUnit = product.getTitle() + " /" + product.getUnit();
            holder.nameText.setText(nameWithUnit);
        }else{
            holder.nameText.setText(product.getTitle());
        }
        // The price is followed by the money string resource, e.g. "45" becomes "45" plus that
        // suffix. An empty price hides the view with GONE so it takes no space. Visibility is set
        // in both branches because a recycled row keeps the state of the previous product.
        if(!product.getPrice().equals("")) {
            String price = product.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceText.setVisibility(View.VISIBLE);
        }else{
            holder.priceText.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, replacing the one a recycled row carried, so a
        // click always acts on the product now at this position.
        holder.addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed-out users get a yes/no dialog instead of a basket request.
                if(!SessionManager.isLoggedIn()){
                    new SweetAlertDialog(activity).setTitleText(getContext().getResources().getString(R.string.add_product)).
                            setContentText(getContext().getResources().getString(R.string.basket_register)).
                            showCancelButton(true).
                            setCancelText(getContext().getResources().getString(R.string.no)).
                            setConfirmText(getContext().getResources().getString(R.string.yes)).
                            setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Yes opens LoginActivity from the stored activity and closes
                                    // the dialog. Nothing retries the add afterwards, so the user
                                    // taps the button again after logging in.
                                    Intent i = new Intent();
                                    i.setClass(activity,LoginActivity.class);
                                    activity.startActivity(i);
                                    sweetAlertDialog.cancel();
                                }
                            }).
                            setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            }).show();
                }else {
                    addProductToBasket(product);
                }
            }
        });
        return convertView;
    }

    /**
     * Only queues the request and returns; the outcome arrives later through the two listeners. It
     * is public and does no login check of its own, so it sends whatever SessionManager.getToken()
     * returns.
     */
    public void addProductToBasket(final Product product) {
        // Fixed item_type for a shop product; the sale adapters send marketing_campaign instead.
        String itemType = "shop_item";
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", product.getShopId());
        params.put("item_id", product.getId());
        params.put("item_type",itemType);

        AddObjectBasketRequest req = new AddObjectBasketRequest(SessionManager.getToken(), params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Only a non-null Session with status code 201 counts as added. Any other
                        // reply is dropped silently, with no toast and no event.
                        if(response != null){
                            if(response.getStatusCode() == 201) {
                                Toast toast = android.widget.Toast.makeText(getContext(), product.getTitle() + " " +getContext().getString(R.string.added_to_cart), android.widget.Toast.LENGTH_SHORT);
                                toast.show();
                                // Posts UpdateCountObjectBasket(true) on the shared bus, so
                                // subscribers to that event can react to the add without this
                                // adapter knowing them.
                                BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // In Volley a null networkResponse means no HTTP reply arrived, e.g. no connection
                // or a timeout, so the connection dialog is shown. It is skipped when activity is
                // null because the dialog is built on it.
                if (error.networkResponse == null) {
                    if (activity != null) {
                        new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE).
                                setTitleText(getContext().getResources().getString(R.string.error_network)).
                                setContentText(getContext().getResources().getString(R.string.check_connection)).
                                setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.cancel();
                                    }
                                }).
                                setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.cancel();
                                    }
                                }).show();
                    }
                }
                // Messages come from the shared static ApiHelper.errorMessage, not from this
                // error. They are checked on every failure, and each one gets its own short toast.
                if(ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    Toast toast = android.widget.Toast.makeText(getContext(), message, android.widget.Toast.LENGTH_SHORT);
                    toast.show();
                }
                if(ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        Toast toast = android.widget.Toast.makeText(getContext(), message, android.widget.Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
        // Hands the request to the shared queue; without this line nothing is sent and neither
        // listener ever runs.
        ApiHelper.addToRequestQueue(req);
    }

    /**
     * Holds the row's three views, found once when the row is inflated, so rebinding a recycled
     * row needs no findViewById calls.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView priceText;
        public final ImageView addImage;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameProductsSearch);
            priceText = (TextView) view.findViewById(R.id.priceProductsSearch);
            addImage = (ImageView) view.findViewById(R.id.addShoppingListSearchProduct);
        }
    }
}
