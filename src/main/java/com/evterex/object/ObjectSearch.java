/*
 * Wraps one search result of one kind. Each constructor stores exactly one of a store, product,
 * category or sale, and leaves the other three null. An int type, a name identifier and a total
 * are stored alongside it, so the getter for any kind that is not held returns null.
 */
package com.evterex.object;

import java.io.Serializable;

public class ObjectSearch implements Serializable {
    private String total;
    private String nameIdentifier;
    private Store store;
    private Product product;
    private Category category;
    private Sale sale;
    /**
     * type and nameIdentifier are given by the caller. Nothing checks them against the
     * object that is held.
     */
    private int type;

    /**
     * The four constructors differ only in which payload field they set; type, total and
     * nameIdentifier are stored the same way in each.
     */
    public ObjectSearch(Store store, int type, String nameIdentifier, String total) {
        this.store = store;
        this.type = type;
        this.total = total;
        this.nameIdentifier = nameIdentifier;
    }

    public ObjectSearch(Product product, int type, String nameIdentifier, String total) {
        this.product = product;
        this.type = type;
        this.total = total;
        this.nameIdentifier = nameIdentifier;
    }

    public ObjectSearch(Category category, int type, String nameIdentifier, String total) {
        this.category = category;
        this.type = type;
        this.total = total;
        this.nameIdentifier = nameIdentifier;
    }

    public ObjectSearch(Sale sale, int type, String nameIdentifier, String total) {
        this.sale = sale;
        this.type = type;
        this.total = total;
        this.nameIdentifier = nameIdentifier;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    public String getTotal() {
        return total;
    }

    /**
     * Null unless the object was built with the Store constructor; the other payload getters
     * behave the same way for their own types.
     */
    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public Category getCategory() {
        return category;
    }

    public Sale getSale() {
        return sale;
    }

    public int getType() {
        return type;
    }
}
