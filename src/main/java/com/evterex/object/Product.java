/*
 * Holds one product of an organization, built by one of two constructors that fill different sets
 * of fields. The first sets stock availability and unit; the second sets image and rootCategoryId
 * instead. Fields a constructor skips stay null, or 0 for rootCategoryId. Nothing changes after
 * construction, since the class has only getters.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Продукты шли неотносительных коммерческих организаций
 */
public class Product implements Serializable {
    private String id;                  // идентификатор
    private String shopId;              // идентификатор коммерческой организации
    private String categoryId;          // идентификатор категории
    private String title;               // наименование продукта
    private String stockAvailability;   // статус наличия продукта на складе
    private String price;               // цена продукта
    private String unit;                // единица измерения цены
    private String distance;            // удаленность испольлзователя от организации
    private String shopTitle;           // профиль организации
    private String image;               // изображение продукта
    /**
     * Primitive, so a product from the first constructor reports 0 here rather than null.
     */
    private int rootCategoryId;

    /**
     * Leaves image null and rootCategoryId at 0.
     */
    public Product(String id, String shopId, String categoryId, String title, String stockAvailability, String price, String unit, String distance, String shopTitle){
        this.id               = id;
        this.shopId           = shopId;
        this.categoryId       = categoryId;
        this.title            = title;
        this.stockAvailability= stockAvailability;
        this.price            = price;
        this.unit             = unit;
        this.distance         = distance;
        this.shopTitle        = shopTitle;
    }

    /**
     * Parameter order differs from the first constructor: price comes before image and distance,
     * and stockAvailability and unit are left null.
     */
    public Product(String id, String shopId, String categoryId, String title, String price, String image, String distance, String shopTitle, int rootCategoryId){
        this.id               = id;
        this.shopId           = shopId;
        this.categoryId       = categoryId;
        this.title            = title;
        this.price            = price;
        this.image            = image;
        this.distance         = distance;
        this.shopTitle        = shopTitle;
        this.rootCategoryId   = rootCategoryId;
    }

    public int getRootCategoryId() {
        return rootCategoryId;
    }

    /**
     * Null for products made with the first constructor.
     */
    public String getImage() {
        return image;
    }

    /**
     * Null for products made with the second constructor.
     */
    public String getUnit() {
        return unit;
    }

    public String getId() {
        return id;
    }

    public String getShopId() {
        return shopId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDistance() {
        return distance;
    }

    public String getShopTitle() {
        return shopTitle;
    }
}
