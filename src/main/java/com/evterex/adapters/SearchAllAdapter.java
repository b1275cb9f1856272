/*
 * Binds a mixed list of search results to list rows and sticky section headers, and lets a
 * signed-in user put products and sales into the basket from a row. Each ObjectSearch carries a
 * numeric type. getView turns on the matching section of one shared row layout and hides the other
 * three. getHeaderId and getHeaderView group rows by that same type and label each group. Tapping
 * a product's or sale's basket icon either asks a logged-out user to sign in or queues an
 * add-to-basket request through ApiHelper; a 201 response toasts and posts a basket-count event on
 * BusHelper.bus, and failures show a network dialog and the messages held in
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.VolleyError;
import com.evterex.LoginActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Category;
import com.evterex.object.ObjectSearch;
import com.evterex.object.Product;
import com.evterex.object.Sale;
import com.evterex.object.Store;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves both as the ArrayAdapter for rows and as the StickyListHeadersAdapter for headers. The
 * library asks getHeaderId for each position and draws a new header where the id changes, so
 * results of one type need to sit next to each other to share one header.
 */
public class SearchAllAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    /**
     * The same list object handed to the superclass constructor, so the positions the superclass
     * counts are the positions getView, getHeaderView and getHeaderId read here.
     */
    private ArrayList<ObjectSearch> searchResults;
    /**
     * Host for SweetAlertDialog and for starting LoginActivity; toasts and resource strings use
     * getContext() instead. When it is null the error handlers skip the network dialog and still
     * show their toasts.
     */
    private Activity activity;


    /**
     * Returns the typed ObjectSearch from searchResults, so getItem and getSearchItem give the
     * same object for a position.
     */
    @Override
    public Object getItem(int position) {
        return this.getSearchItem(position);
    }

    public SearchAllAdapter(Activity activity, Context context, int resource, ArrayList<ObjectSearch> objects) {
        super(context, resource, objects);
        this.searchResults = objects;
        this.activity = activity;
    }

    /**
     * Positions outside the list throw IndexOutOfBoundsException, as ArrayList.get does.
     */
    public ObjectSearch getSearchItem(int position) {
        return searchResults.get(position);
    }

    /**
     * Binds one row by reusing or inflating its holder, then running the block for the item's
     * type: 2 store, 1 product, 4 category, 3 sale. Each block sets the visibility of all four
     * section layouts, because a recycled view may still show the section of whatever type it was
     * last bound to.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fetched once and captured as final so the click listeners below can use the product or
        // sale it holds.
        final ObjectSearch objectSearch = getSearchItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            // Create the view holder and set it to tag
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_object, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Get view holder back out for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // Type 2: store
        if (objectSearch.getType() == 2) {
            // Store rows hide the arrow icon and show title, address and, when known, distance.
            Store store = objectSearch.getStore();

            holder.layoutStore.setVisibility(View.VISIBLE);
            holder.layoutProduct.setVisibility(View.GONE);
            holder.layoutCategory.setVisibility(View.GONE);
            holder.layoutSale.setVisibility(View.GONE);
            holder.imageArrowStore.setVisibility(View.GONE);

            holder.nameStore.setText(store.getTitle());

            String address = store.getAddress();
            holder.addressStore.setText(address);

            // An empty distance string hides the distance view. Any other value must parse as a
            // double, or Double.valueOf throws NumberFormatException and the bind fails.
            if (!"".equals(store.getDistance())) {
                holder.distanceStore.setVisibility(View.VISIBLE);

                // Example: "1.5" is formatted as "1.50" followed by the R.string.distance suffix,
                // and "3" becomes "3.00". Locale.getDefault() makes the decimal mark follow the
                // device, giving "1,50" in a comma locale.
                double distance = Double.valueOf(store.getDistance()).doubleValue();
                String distanceFinal = String.format(Locale.getDefault(), "%.2f", distance) +  parent.getContext().getResources().getString(R.string.distance);
                holder.distanceStore.setText(distanceFinal);
            } else {
                holder.distanceStore.setVisibility(View.GONE);
            }

        }

        // Type 1: product
        if (objectSearch.getType() == 1) {
            // Product rows show name with unit, price, shop title and distance, and wire the
            // basket icon.
            final Product product = objectSearch.getProduct();

            holder.layoutProduct.setVisibility(View.VISIBLE);
            holder.layoutStore.setVisibility(View.GONE);
            holder.layoutCategory.setVisibility(View.GONE);
            holder.layoutSale.setVisibility(View.GONE);

            // With a unit, the name is the title, a space, a slash and the unit, so title "Milk"
            // and unit "1 l" give "Milk /1 l". An empty unit leaves the bare title.
            if (!product.getUnit().equals("")) {
                String name = product.getTitle() + " /" + product.getUnit();
                holder.nameProducts.setText(name);
            } else {
                holder.nameProducts.setText(product.getTitle());
            }

            // The price text is the raw price string followed by the R.string.money suffix. An
            // empty price hides the view, so the suffix never shows on its own.
            if (!product.getPrice().equals("")) {
                String price = product.getPrice() + parent.getContext().getResources().getString(R.string.money);
                holder.priceProducts.setText(price);
                holder.priceProducts.setVisibility(View.VISIBLE);
            } else {
                holder.priceProducts.setVisibility(View.GONE);
            }

            // The shop title is set without a check, so an empty title leaves the view blank but
            // visible.
            holder.titleStoreProduct.setText(product.getShopTitle());

            // Same distance rule as the store block, written into the product section's own
            // distance view.
            if (!"".equals(product.getDistance())) {
                holder.storeDistanceProduct.setVisibility(View.VISIBLE);
                double distance = Double.valueOf(product.getDistance()).doubleValue();
                String distanceFinal = String.format(Locale.getDefault(), "%.2f", distance) +  parent.getContext().getResources().getString(R.string.distance);
                holder.storeDistanceProduct.setText(distanceFinal);
            } else {
                holder.storeDistanceProduct.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so the captured product is the one now at
            // this position and not one from an earlier use of the recycled view.
            holder.addShoppingListProduct.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Login state is read when the icon is tapped, not when the row is bound. A
                    // logged-out user gets a yes/no dialog: yes opens LoginActivity and closes the
                    // dialog, no only closes it. Neither choice adds the product, so the user must
                    // tap again after signing in.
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
                        // Signed in: hands off to the asynchronous request. The row itself does
                        // not change; feedback comes from that request's callbacks.
                        addProductToBasket(product);
                    }

                }
            });

        }

        // Type 4: category
        if (objectSearch.getType() == 4) {
            // Category rows show the name and a points label and hide the arrow icon.
            Category category = objectSearch.getCategory();

            holder.layoutCategory.setVisibility(View.VISIBLE);
            holder.layoutStore.setVisibility(View.GONE);
            holder.layoutProduct.setVisibility(View.GONE);
            holder.layoutSale.setVisibility(View.GONE);

            holder.imageArrowCategory.setVisibility(View.GONE);

            // The label joins three parts with single spaces: the search_in string, the category's
            // points count and the points string, with a count of 12 sitting between those two
            // words.
            String pointsLabel = parent.getContext().getResources().getString(R.string.search_in) + " " + category.getPointsCount() + " " + parent.getContext().getResources().getString(R.string.points);
            holder.nameCategory.setText(category.getName());
            holder.storeCategory.setText(pointsLabel);
        }

        // Type 3: sale
        if (objectSearch.getType() == 3) {
            // Sale rows repeat the product layout logic with the sale section's views, but have no
            // unit on the name.
            final Sale sale = objectSearch.getSale();

            holder.layoutSale.setVisibility(View.VISIBLE);
            holder.layoutStore.setVisibility(View.GONE);
            holder.layoutProduct.setVisibility(View.GONE);
            holder.layoutCategory.setVisibility(View.GONE);

            holder.nameSale.setText(sale.getTitle());

            // Same price rule as the product block: the money suffix is appended, and an empty
            // price hides the view.
            if (!sale.getPrice().equals("")) {
                String price = sale.getPrice() + parent.getContext().getResources().getString(R.string.money);
                holder.priceSale.setText(price);
                holder.priceSale.setVisibility(View.VISIBLE);
            } else {
                holder.priceSale.setVisibility(View.GONE);
            }

            holder.titleStoreSales.setText(sale.getShopTitle());

            // Same distance parsing and formatting as the other blocks, with the same
            // NumberFormatException on a non-numeric value.
            if (!"".equals(sale.getDistance())) {
                holder.storeDistanceSales.setVisibility(View.VISIBLE);
                double distance = Double.valueOf(sale.getDistance()).doubleValue();
                String distanceFinal = String.format(Locale.getDefault(), "%.2f", distance) +  parent.getContext().getResources().getString(R.string.distance);
                holder.storeDistanceSales.setText(distanceFinal);
            } else {
                holder.storeDistanceSales.setVisibility(View.GONE);
            }

            // Mirrors the product listener with sale-specific dialog strings; a signed-in tap
            // calls addSaleToBasket for the captured sale.
            holder.addShoppingListSales.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!com.evterex.SessionManager.isLoggedIn()) {
                        new SweetAlertDialog(activity)
                                .setTitleText(getContext().getResources().getString(R.string.add_sale))
                                .setContentText(getContext().getResources().getString(R.string.basket_register_sale))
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
                        addSaleToBasket(sale);
                    }

                }
            });
        }

        return convertView;
    }

    /**
     * Builds the header for the group holding position and reuses its holder through the view tag,
     * as getView does. The text is the row's name identifier, " - " and its total, so identifier
     * "X" with total 7 gives "X - 7".
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_header, parent, false);
            holder.totalResult = (TextView) convertView.findViewById(R.id.totalResultSearch);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String currentResult = searchResults.get(position).getNameIdentifier() + " - " + searchResults.get(position).getTotal();
        holder.totalResult.setText(currentResult);

        return convertView;
    }

    /**
     * The result type serves as the header id, so consecutive rows of one type share a sticky
     * header, and a type that shows up again later in the list starts a new header.
     */
    @Override
    public long getHeaderId(int position) {
        return searchResults.get(position).getType();
    }

    /**
     * Sends a sale to the basket as form params with item_type "marketing_campaign", using the
     * sale's shop and item ids and the session token. The method returns once the request is
     * queued; the outcome arrives in the two listeners.
     */
    public void addSaleToBasket(final Sale sale) {
        final String itemType = "marketing_campaign";

        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", sale.getShopId());
        params.put("item_id", sale.getId());
        params.put("item_type", itemType);

        AddObjectBasketRequest request = new AddObjectBasketRequest(SessionManager.getToken(), params, new com.android.volley.Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Only a non-null response with status 201 counts as success. It toasts the sale
                // title plus the added_to_cart string and posts UpdateCountObjectBasket(true), so
                // subscribers on BusHelper.bus can refresh the basket count. Any other status does
                // nothing.
                if (response != null) {
                    if (response.getStatusCode() == 201) {
                        final CharSequence text = sale.getTitle() + " " + getContext().getString(R.string.added_to_cart);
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

                // A null networkResponse means no HTTP reply was received, so a connection error
                // dialog is shown whose buttons only close it. The activity check is needed
                // because the dialog is built on the activity.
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

                // These toasts read the shared static ApiHelper.errorMessage, not the error
                // argument, and they run whether or not the dialog above was shown. They show one
                // toast for its message and one for each entry in its errors list.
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
        // Nothing is sent until the request is in ApiHelper's queue.
        ApiHelper.addToRequestQueue(request);

    }

    /**
     * Same flow as addSaleToBasket, but with item_type "shop_item" and the product's shop and item
     * ids; a 201 response toasts the product title.
     */
    public void addProductToBasket(final Product product) {
        final String shopItem = "shop_item";

        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", product.getShopId());
        params.put("item_id", product.getId());
        params.put("item_type", shopItem);

        com.evterex.rest.AddObjectBasketRequest request = new com.evterex.rest.AddObjectBasketRequest(SessionManager.getToken(), params, new com.android.volley.Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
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
                // Same network dialog and error-toast handling as the sale request, including
                // reading the shared ApiHelper.errorMessage.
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
     * Caches the header's single TextView so recycled header views skip findViewById.
     */
    class HeaderViewHolder {
        TextView totalResult;
    }

    /**
     * Holds the views of all four sections of item_search_object. They are found once when a row
     * is inflated and then reused through the view tag; getView decides which section is visible.
     */
    public static class ViewHolder {

        // Store
        public final RelativeLayout layoutStore;
        public final TextView nameStore;
        public final TextView addressStore;
        public final TextView distanceStore;
        public final ImageView imageArrowStore;

        // Products
        public final RelativeLayout layoutProduct;
        public final TextView nameProducts;
        public final TextView priceProducts;
        public final TextView titleStoreProduct;
        public final TextView storeDistanceProduct;
        public final ImageView addShoppingListProduct;

        // Categories
        public final RelativeLayout layoutCategory;
        public final TextView nameCategory;
        public final TextView storeCategory;
        public final ImageView imageArrowCategory;

        // Sales
        public final RelativeLayout layoutSale;
        public final TextView nameSale;
        public final TextView priceSale;
        public final TextView titleStoreSales;
        public final TextView storeDistanceSales;
        public final ImageView addShoppingListSales;


        /**
         * Each lookup expects the inflated layout to contain that id. A missing id leaves the
         * field null, and the first use in getView throws NullPointerException.
         */
        public ViewHolder(View view) {
            // Store
            layoutStore = (RelativeLayout) view.findViewById(R.id.layoutStore);
            nameStore = (TextView) view.findViewById(R.id.nameStoreSearch);
            addressStore = (TextView) view.findViewById(R.id.addressStoreSearch);
            distanceStore = (TextView) view.findViewById(R.id.distanceStore);
            imageArrowStore = (ImageView) view.findViewById(R.id.imageArrowStore);

            // Products
            layoutProduct = (RelativeLayout) view.findViewById(R.id.layoutProduct);
            nameProducts = (TextView) view.findViewById(R.id.nameProductsSearch);
            priceProducts = (TextView) view.findViewById(R.id.priceProductsSearch);
            titleStoreProduct = (TextView) view.findViewById(R.id.titleStoreSearchProduct);
            storeDistanceProduct = (TextView) view.findViewById(R.id.storeDistanceSearchProduct);
            addShoppingListProduct = (ImageView) view.findViewById(R.id.addShoppingListSearchProduct);

            // Categories
            layoutCategory = (RelativeLayout) view.findViewById(R.id.layoutCategory);
            nameCategory = (TextView) view.findViewById(R.id.nameCategorySearch);
            storeCategory = (TextView) view.findViewById(R.id.storeCategorySearch);
            imageArrowCategory = (ImageView) view.findViewById(R.id.imageArrowCategory);

            // Sales
            layoutSale = (RelativeLayout) view.findViewById(R.id.layoutSale);
            nameSale = (TextView) view.findViewById(R.id.nameSaleSearch);
            priceSale = (TextView) view.findViewById(R.id.priceSaleSearch);
            titleStoreSales = (TextView) view.findViewById(R.id.titleStoreSearchSales);
            storeDistanceSales = (TextView) view.findViewById(R.id.storeDistanceSearchSales);
            addShoppingListSales = (ImageView) view.findViewById(R.id.addShoppingListSearchSales);
        }
    }

}
