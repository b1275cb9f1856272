/*
 * Fills a search list with sale rows showing title, price, shop name and distance, and lets the
 * user add a sale to the basket from its row. getView binds each row through a cached ViewHolder
 * and wires the add button. A click either shows a login prompt to a signed-out user or calls
 * addSaleToBasket. That method queues an AddObjectBasketRequest with the session token and
 * item_type marketing_campaign and handles the reply asynchronously. A 201 reply toasts and posts
 * a basket event on BusHelper.bus, and a failure shows a connection dialog and the texts in
 * ApiHelper.errorMessage.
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
import com.evterex.object.Sale;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SearchSalesAdapter extends ArrayAdapter {

    /**
     * The constructor's list itself, read directly by getCount and getSale, so the caller's later
     * edits to it are what the adapter shows.
     */
    private ArrayList<Sale> sales;
    /**
     * Used for the dialogs and to start LoginActivity; toasts and strings go through getContext()
     * instead.
     */
    private Activity activity;

    @Override
    public Object getItem(int i) {
        // Returns the Sale object itself, so code reading items from this adapter gets a Sale
        // back.
        return getSale(i);
    }

    public SearchSalesAdapter(Activity activity,Context context, int textViewResourceId, ArrayList<Sale> object) {
        super(context, textViewResourceId, object);
        sales = object;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return sales.size();
    }

    /**
     * ArrayList.get, so an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Sale getSale(int i) {
        return sales.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is reordered or
        // shortened.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // final so the click listener below captures this row's sale.
        final Sale sale = getSale(position);
        ViewHolder holder;
        // Inflates and tags a holder only when no recycled view is offered. Reused views must
        // carry a ViewHolder tag from this adapter for the cast to succeed.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_sales, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(sale.getTitle());
        // The price text is the price followed by the money string, e.g. "120" plus that suffix.
        // An empty price is hidden with GONE. Both branches set visibility because a recycled row
        // may still be hidden or shown from its last sale.
        if(!sale.getPrice().equals("")) {
            String price = sale.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceText.setVisibility(View.VISIBLE);
        }else{
            holder.priceText.setVisibility(View.GONE);
        }
        holder.titleText.setText(sale.getShopTitle());
        // A non-empty distance is parsed and printed with two decimals in the device locale, then
        // followed by the distance string. For example "1.5" becomes 1.5 and prints as "1.50", or
        // "1,50" in a locale with a decimal comma. An empty distance hides the view.
        if(!"".equals(sale.getDistance())) {
            holder.distanceText.setVisibility(View.VISIBLE);
            Double dist = Double.valueOf(sale.getDistance());
            final String distanceText = String.format(Locale.getDefault(), "%.2f", dist) + parent.getContext().getResources().getString(R.string.distance);
            holder.distanceText.setText(distanceText);
        }else {
            holder.distanceText.setVisibility(View.GONE);
        }

        // Reset on every bind, so a recycled row never keeps the listener, and with it the sale,
        // of its previous position.
        holder.addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-out user gets a yes/no dialog rather than a request.
                if(!SessionManager.isLoggedIn()){
                    new SweetAlertDialog(activity).setTitleText(getContext().getResources().getString(R.string.add_sale)).
                            setContentText(getContext().getResources().getString(R.string.basket_register_sale)).
                            showCancelButton(true).
                            setCancelText(getContext().getResources().getString(R.string.no)).
                            setConfirmText(getContext().getResources().getString(R.string.yes)).
                            setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Yes starts LoginActivity from the stored activity and closes
                                    // the dialog. The add is not retried, so the user taps again
                                    // once logged in.
                                    Intent i = new Intent();
                                    i.setClass(activity,LoginActivity.class);
                                    activity.startActivity(i);
                                    sweetAlertDialog.cancel();
                                }
                            }).
                            setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // No closes the dialog and nothing else happens.
                                    sweetAlertDialog.cancel();
                                }
                            }).show();
                }else {
                    addSaleToBasket(sale);
                }
            }
        });
        return convertView;
    }

    /**
     * Queues the request and returns at once; success and failure are handled later in the
     * listeners. It does no login check itself and sends the current SessionManager token.
     */
    public void addSaleToBasket(final Sale sale) {
        // Sales go to the basket as marketing_campaign, whereas the product adapter sends
        // shop_item.
        String itemType = "marketing_campaign";
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", sale.getShopId());
        params.put("item_id", sale.getId());
        params.put("item_type",itemType);

        AddObjectBasketRequest req = new AddObjectBasketRequest(SessionManager.getToken(), params,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Success means a non-null Session with status 201 exactly. Any other
                        // status produces no feedback at all.
                        if(response != null){
                            if(response.getStatusCode() == 201) {
                                android.widget.Toast toast = android.widget.Toast.makeText(getContext(),  sale.getTitle() + " " + getContext().getString(R.string.added_to_cart), android.widget.Toast.LENGTH_SHORT);
                                toast.show();
                                // Tells subscribers on BusHelper.bus that an object was added to
                                // the basket, so other screens can refresh without a reference to
                                // this adapter.
                                BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing networkResponse means no HTTP answer came back (Volley reports a
                // connection failure or timeout this way). Only then is the connection dialog
                // shown, and only if activity is set.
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
                // error. Each one is shown as its own toast.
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
        // Enqueues the request on ApiHelper's queue; without this call no request is sent and
        // neither listener fires.
        ApiHelper.addToRequestQueue(req);
    }

    /**
     * Caches the five row views found once at inflation. The ids are looked up in
     * item_search_sales, and findViewById gives null for any id the layout lacks.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView priceText;
        public final TextView titleText;
        public final TextView distanceText;
        public final ImageView addImage;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameSaleSearch);
            priceText = (TextView) view.findViewById(R.id.priceSaleSearch);
            titleText = (TextView) view.findViewById(R.id.titleStoreSearchSales);
            distanceText = (TextView) view.findViewById(R.id.storeDistanceSearchSales);
            addImage = (ImageView) view.findViewById(R.id.addShoppingListSearchSales);
        }
    }
}
