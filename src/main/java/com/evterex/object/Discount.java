/*
 * Holds one discount card of the user at a store: ids, the card barcode, its title and
 * description, a status, a new-mark, and the store's name and address. Every value is a string
 * taken as given, and newStatus is the only one that can change after construction, through
 * setNewStatus.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для дисконтных карт (скидок) пользователя в организациях
 */
public class Discount implements Serializable {
    private String id;          // идентификатор скидки
    private String userId;      // идентификатор пользователя
    private String storeId;     // идентификатор организации
    private String barcode;     // штрихкод карты
    private String percent;     // размер скидки (наименование)
    private String description; // описание скидки
    private String status;      // статус скидки
    private String newStatus;   // признак новой скидки ("1" - новая, пустая строка - просмотрена)
    private String storeName;   // профиль организации
    private String address;     // адрес организации

    /**
     * The empty entry the discount list puts at index 0, under the user's own barcode card. All
     * its values stay null.
     */
    public Discount() {
    }

    /**
     * Takes ten positional strings: title is stored as percent, shopTitle as storeName and
     * shopAddress as address. isNew is the value getNewStatus returns.
     */
    public Discount(String id, String userId, String shopId, String barcode, String title, String description, String status, String isNew, String shopTitle, String shopAddress) {
        // Ten Strings by position, stored in the order shown, so a swapped pair compiles and lands
        // in the wrong field.
        this.id = id;
        this.userId = userId;
        this.storeId = shopId;
        this.barcode = barcode;
        this.percent = title;
        this.description = description;
        this.status = status;
        this.newStatus = isNew;
        this.storeName = shopTitle;
        this.address = shopAddress;
    }

    public String getId() {
        return id;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Kept as text; nothing here checks that it fits any barcode format.
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * percent holds the title argument, not a computed number.
     */
    public String getPercent() {
        return percent;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * "1" for a discount not yet opened.
     */
    public String getNewStatus() {
        return newStatus;
    }

    /**
     * The only setter; it accepts any string, and getNewStatus returns that string afterwards.
     */
    public void setNewStatus(String newStatus) {
        this.newStatus = newStatus;
    }
}
