/*
 * Holds one store that has sales: id, title, address, the number of sales and a highlight mark,
 * all strings fixed at construction and read through getters.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для коммерческих организаций с акциями
 */
public class StoreWithSales implements Serializable {
    private String id;          // идентификатор организации
    private String title;       // профиль (наименование) организации
    private String address;     // адрес организации
    private String salesCount;  // количество акций
    private String highlight;   // признак новых акций (пустая строка - новых нет)

    /**
     * campaignCount and isNew are stored as salesCount and highlight.
     */
    public StoreWithSales(String shopId, String shopTitle, String shopAddress, String campaignCount, String isNew) {
        this.id = shopId;
        this.title = shopTitle;
        this.address = shopAddress;
        this.salesCount = campaignCount;
        this.highlight = isNew;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The count is text, not an int, so the caller must parse it before summing or comparing.
     */
    public String getSalesCount() {
        return salesCount;
    }

    /**
     * Returned exactly as isNew was passed; nothing maps it to a boolean.
     */
    public String getHighlight() {
        return highlight;
    }
}
