/*
 * Represents one basket entry: an item or service from an organization, with its price, unit,
 * selection flag and quantity as strings. An entry can be duplicated in two ways: the copy
 * constructor builds a new object through the getters, and clone makes a shallow field-by-field
 * copy through Object.clone. Only count, checked and deliverCheck can change after construction.
 */
package com.evterex.object;

import java.io.Serializable;

public class ObjectBasket implements Serializable, Cloneable {

    private String itemId;              // идентификатор товара/услуги
    private String id;                  // идентификатор записи в корзине
    private String shopId;              // идентификатор организации
    private String type;                // тип данных (p-услуга, i-товар)
    private String shopTitle;           // профиль (наименование) организации
    private String title;               // наименование товара/услуги
    private String price;               // цена на товар/услугу
    private String changed;
    private String checked;             // значение флага для выбора товара/услуги
    private String unit;                // единица измерения цены/услуги
    private String distance;            // удаленность пользователя от коммерческой организации
    /**
     * The main constructor does not set count, so it stays null until setCount is called or it is
     * taken over by the copy constructor.
     */
    private String count;                // количество
    /**
     * Defaults to false. The copy constructor does not copy it, so a copy made that way starts at
     * false, while clone keeps the current value.
     */
    private boolean deliverCheck;

    public ObjectBasket(String id, String shopId, String itemId, String type, String shopTitle, String title, String price, String isChanged, String isChecked, String unit, String distance) {
        this.id = id;
        this.shopId = shopId;
        this.itemId = itemId;
        this.type = type;
        this.shopTitle = shopTitle;
        this.title = title;
        this.price = price;
        this.changed = isChanged;
        this.checked = isChecked;
        this.unit = unit;
        this.distance = distance;
    }

    /**
     * Copies every field except deliverCheck through the getters. Strings are immutable, so
     * sharing them leaves the two entries independent.
     */
    public ObjectBasket(ObjectBasket objectBasket) {
        this.id = objectBasket.getId();
        this.shopId = objectBasket.getShopId();
        this.itemId = objectBasket.getItemId();
        this.type = objectBasket.getType();
        this.shopTitle = objectBasket.getShopTitle();
        this.title = objectBasket.getTitle();
        this.price = objectBasket.getPrice();
        this.changed = objectBasket.getChanged();
        this.checked = objectBasket.getChecked();
        this.unit = objectBasket.getUnit();
        this.distance = objectBasket.getDistance();
        this.count = objectBasket.getCount();
    }

    public String getItemId() {
        return itemId;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count){
        this.count = count;
    }

    /**
     * Works because the class implements Cloneable, so Object.clone does not throw; it returns a
     * new object holding the same field values.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getType() {
        return type;
    }

    public boolean getDeliverCheck() {
        return deliverCheck;
    }

    public void setDeliverCheck(boolean deliverCheck) {
        this.deliverCheck = deliverCheck;
    }

    public String getDistance() {
        return distance;
    }

    public String getUnit() {
        return unit;
    }

    public String getId() {
        return id;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopTitle() {
        return shopTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getChanged() {
        return changed;
    }

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }
}
