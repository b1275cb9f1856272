/*
 * Defines one process-wide Otto event bus and the event types posted on it. Otto picks subscribers
 * by the class of the posted object, so each nested class is its own channel. A subscriber for one
 * type never receives another, even when their fields match. Senders post an instance built with
 * its constructor, and receivers read its public fields. The constructors assign their arguments
 * directly, so a list, map or model object is the same instance the sender holds. Most types carry
 * a single boolean beside the signal itself.
 */
package com.evterex.utils;

import com.evterex.object.GoodsServicesStore;
import com.evterex.object.ProductDetail;
import com.evterex.object.Sale;
import com.evterex.object.Store;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.HashMap;

public class BusHelper {

    /**
     * ThreadEnforcer.ANY lets register, unregister and post run on any thread, and Otto calls
     * subscribers on the posting thread. A post from a background thread therefore reaches its
     * subscribers off the main thread.
     */
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

    /**
     * The three filter events share one shape but stay separate types, so services, non-food and
     * food subscribers each get only their own list and tab index.
     */
    public static class UpdateFilterServices {

        public ArrayList<GoodsServicesStore> filters;
        public int tabSelected;

        public UpdateFilterServices(ArrayList<GoodsServicesStore> filters, int tabSelected) {
            this.filters = filters;
            this.tabSelected = tabSelected;
        }

    }

    public static class UpdateFilterNonFood {

        public ArrayList<GoodsServicesStore> filters;
        public int tabSelected;

        public UpdateFilterNonFood(ArrayList<GoodsServicesStore> filters, int tabSelected) {
            this.filters = filters;
            this.tabSelected = tabSelected;
        }

    }

    public static class UpdateFilterFood {

        public ArrayList<GoodsServicesStore> filters;
        public int tabSelected;

        public UpdateFilterFood(ArrayList<GoodsServicesStore> filters, int tabSelected) {
            this.filters = filters;
            this.tabSelected = tabSelected;
        }

    }

    /**
     * Maps String keys to Boolean values; the receiver gets the sender's own map, so a later
     * change by either side is seen by the other.
     */
    public static class UpdateFilterListProduct {

        public HashMap<String, Boolean> filter;

        public UpdateFilterListProduct(HashMap<String, Boolean> filter) {
            this.filter = filter;
        }

    }
    /**
     * Otto delivers boolean events like this one whether the flag is true or false, so a receiver
     * that cares about the value must check it.
     */
    public static class UpdateCountObjectBasket {

        public boolean update;

        public UpdateCountObjectBasket(boolean update) {
            this.update = update;
        }

    }

    public static class UpdateNewDiscount {

        public boolean update;

        public UpdateNewDiscount(boolean update) {
            this.update = update;
        }

    }

    public static class UpdateStoresFavorites {

        public boolean update;

        public UpdateStoresFavorites(boolean update) {
            this.update = update;
        }

    }
    public static class UpdateSales {

        public boolean update;

        public UpdateSales(boolean update) {
            this.update = update;
        }

    }

    public static class UpdateSalesNew {

        public boolean update;

        public UpdateSalesNew(boolean update) {
            this.update = update;
        }

    }

    public static class UpdateSalesNewFavorite {

        public boolean update;

        public UpdateSalesNewFavorite(boolean update) {
            this.update = update;
        }

    }

    /**
     * Carries a tab index as a plain int; nothing here checks its range.
     */
    public static class SetTabSelected {

        public int selected;

        public SetTabSelected(int selected) {
            this.selected = selected;
        }

    }

    public static class UpdateObjectSelected {

        public boolean update;

        public UpdateObjectSelected(boolean update) {
            this.update = update;
        }

    }

    /**
     * The rating events carry a whole Sale, Store or ProductDetail by reference rather than a
     * flag.
     */
    public static class UpdateSaleRating {

        public Sale sale;

        public UpdateSaleRating(Sale sale) {
            this.sale = sale;
        }

    }

    public static class UpdateSaleDetail {

        public boolean sale;

        public UpdateSaleDetail(boolean sale) {
            this.sale = sale;
        }

    }

    public static class UpdateCommentsSale {

        public boolean comment;

        public UpdateCommentsSale(boolean comment) {
            this.comment = comment;
        }

    }

    public static class UpdateStoreRating {

        public Store store;

        public UpdateStoreRating(Store store) {
            this.store = store;
        }

    }

    public static class UpdateStoreDetail {

        public boolean store;

        public UpdateStoreDetail(boolean store) {
            this.store = store;
        }

    }

    public static class UpdateCommentsStore {

        public boolean comment;

        public UpdateCommentsStore(boolean comment) {
            this.comment = comment;
        }

    }

    public static class UpdateProductRating {

        public ProductDetail productDetail;

        public UpdateProductRating(ProductDetail productDetail) {
            this.productDetail = productDetail;
        }

    }

    public static class UpdateProductDetail {

        public boolean product;

        public UpdateProductDetail(boolean product) {
            this.product = product;
        }

    }

    public static class UpdateCommentsProduct {

        public boolean comment;

        public UpdateCommentsProduct(boolean comment) {
            this.comment = comment;
        }

    }

    public static class SetPriceDeliver {

        public boolean price;

        public SetPriceDeliver(boolean price) {
            this.price = price;
        }

    }

    public static class ClearFocusEditText {

        public boolean clear;

        public ClearFocusEditText(boolean clear) {
            this.clear = clear;
        }

    }
}
