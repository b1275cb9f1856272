/*
 * Holds the full detail of one product: identity, price and unit, description, shop data,
 * manufacturer, review statistics, the current user's rating and review, and a list of image
 * links. Everything is set once through a 21-argument constructor. Only myRating and myReview have
 * setters, so those two are the only values that can change afterwards.
 */
package com.evterex.object;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductDetail implements Serializable {
    private String id;                  //идентификатор продукта
    private String shopId;              //идентификатор коммерчесой организации в таблице stores
    private String categoryId;          //идентификатор категории продукта
    private String title;               //наименование продукта
    private String stockAvailability;   //статус наличия единицы продукта
    private String price;               //цена единицы продукта
    private String uom;                 //единица измерения цены продукта
    private String barcode;             //штрихкод продукта
    private String description;         //описание продукта
    private String viewsCount;          //количество просмотров продукта
    private String ucatPresent;         //идентификатор присутствия продукта в корзине
    private String shopTitle;           //профиль (наиенование) коммерческой организации
    private String distance;            //удаленность коммерческой организации от пользователя
    /**
     * The list passed to the constructor is stored as is, not copied, so changes made by the
     * caller or through getImages show in both places.
     */
    private ArrayList<String> images;   //массив ссылок на изображения продукта
    private String manufacturerTitle;   //наименование производителя о коммерческой организации
    private String manufacturerLogo;    //идентификатор логотипа производителя
    private String reviewsCount;        //количество отзывов
    private String avgRating;           //средний рейтинг оценок от пользователей
    private String myRating;            //оценка пользователя
    private String myReview;            //отзыв пользователя
    private String shopAddress;         //адрес коммерческой организации

    /**
     * Parameter order does not follow field order: myRating and myReview come right after
     * distance, and images is last. Every argument is stored without parsing or null checks.
     */
    public ProductDetail(String id, String shopId, String categoryId, String title, String stockAvailability, String price, String uom, String barcode, String description, String viewsCount, String ucatPresent, String shopTitle, String distance, String myRating, String myReview, String manufacturerTitle, String manufacturerLogo, String reviewsCount, String avgRating, String shopAddress, ArrayList<String> images) {
        this.id = id;
        this.shopId = shopId;
        this.categoryId = categoryId;
        this.title = title;
        this.stockAvailability = stockAvailability;
        this.price = price;
        this.uom = uom;
        this.barcode = barcode;
        this.description = description;
        this.viewsCount = viewsCount;
        this.ucatPresent = ucatPresent;
        this.shopTitle = shopTitle;
        this.distance = distance;
        this.myRating = myRating;
        this.myReview = myReview;
        this.manufacturerTitle = manufacturerTitle;
        this.manufacturerLogo = manufacturerLogo;
        this.reviewsCount = reviewsCount;
        this.avgRating = avgRating;
        this.shopAddress = shopAddress;
        this.images = images;
    }

    public String getMyReview() {
        return myReview;
    }

    /**
     * Together with setMyRating, this is the only way to change the object after construction; all
     * other fields are read-only.
     */
    public void setMyReview(String myReview) {
        this.myReview = myReview;
    }

    public String getMyRating() {
        return myRating;
    }

    public void setMyRating(String myRating) {
        this.myRating = myRating;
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

    /**
     * Price, like the counts and ratings, is a string; callers must parse it before any
     * arithmetic.
     */
    public String getPrice() {
        return price;
    }

    public String getUom() {
        return uom;
    }

    public String getDescription() {
        return description;
    }

    public String getUcatPresent() {
        return ucatPresent;
    }

    public String getShopTitle() {
        return shopTitle;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * Returns the same list instance, not a copy.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public String getManufacturerTitle() {
        return manufacturerTitle;
    }

    public String getManufacturerLogo() {
        return manufacturerLogo;
    }

    /**
     * reviewsCount and avgRating have no setters here, so they change only when a new object is
     * built.
     */
    public String getReviewsCount() {
        return reviewsCount;
    }

    public String getAvgRating() {
        return avgRating;
    }
}
