/*
 * Holds one promotion of an organization: dates, price, image, shop address and coordinates,
 * counts and ratings, and the current user's own rating and review. All values are strings set by
 * a 23-argument constructor. Setters exist for myReview, newFlag, myRating, reviewsCount and
 * avgRating, so those five can be updated on an existing object while the rest stay fixed.
 */
package com.evterex.object;

import java.io.Serializable;

public class Sale implements Serializable {
    private String id;                  //идентификатор акции
    private String userId;              //идентификатор пользователя
    private String shopId;              //идентификатор организации
    private String title;               //наименование акции
    private String description;         //описание акции
    /**
     * Dates are kept as plain strings with no parsing or format check; getDateFrom and getDateTo
     * return them unchanged.
     */
    private String dateFrom;            //дата начала акции
    private String dateTo;              //дата конца акции
    private String status;              //статус пользователя на удаление (0-может удалять = свое сообщение, 1-нет)
    private String viewsCount;          //количество просмотров акции
    private String reviewsCount;        //количество отзывов по акции
    private String avgRating;           //средний рейтинг акции, поставленный пользователями
    private String avatar;
    private String filename;
    private String price;               //цена акции
    private String imageUrl;            //логотип акции
    private String address;             //адрес организации
    private String shopTitle;           //профиль организации - владельца акции
    private String distance;            //удаленность от местонахождения до организации
    /**
     * Coordinates are strings here, unlike MarkerShop, which takes them as doubles.
     */
    private String lat;                 //широта
    private String lng;                 //долгота
    private String myRating;            //рейтинг, поствленный текущим пользователем
    private String newFlag;             //значение флага правильности регистрации пользователя
    private String myReview;            //отзыв, поставленный текущим пользователем

    /**
     * The isNew argument is stored in newFlag. Every argument is assigned directly, with no
     * parsing or null checks.
     */
    public Sale(String id, String userId, String shopId, String title, String description, String dateFrom, String dateTo, String status, String viewsCount, String reviewsCount, String avgRating, String avatar, String filename, String price, String imageUrl, String address, String shopTitle, String distance, String lat, String lng, String myRating, String isNew, String myReview) {
        this.id = id;
        this.userId = userId;
        this.shopId = shopId;
        this.title = title;
        this.description = description;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.status = status;
        this.viewsCount = viewsCount;
        this.reviewsCount = reviewsCount;
        this.avgRating = avgRating;
        this.avatar = avatar;
        this.filename = filename;
        this.price = price;
        this.imageUrl = imageUrl;
        this.address = address;
        this.shopTitle = shopTitle;
        this.distance = distance;
        this.lat = lat;
        this.lng = lng;
        this.myRating = myRating;
        this.newFlag = isNew;
        this.myReview = myReview;
    }

    /**
     * Returns null if the constructor got null; the value is not defaulted.
     */
    public String getMyReview() {
        return myReview;
    }

    public void setMyReview(String myReview) {
        this.myReview = myReview;
    }

    public String getNewFlag() {
        return newFlag;
    }

    /**
     * Replaces the flag with the given string; allowed values are not checked.
     */
    public void setNewFlag(String isNew) {
        this.newFlag = isNew;
    }

    public String getMyRating() {
        return myRating;
    }

    public void setMyRating(String myRating) {
        this.myRating = myRating;
    }

    /**
     * Distance is stored as given; this class does not compute it from lat and lng.
     */
    public String getDistance() {
        return distance;
    }

    public String getShopId() {
        return shopId;
    }

    public String getReviewsCount() {
        return reviewsCount;
    }

    /**
     * Lets the review statistics be replaced in place. The class does not recompute avgRating from
     * reviewsCount, so callers must set both.
     */
    public void setReviewsCount(String reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    public String getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(String avgRating) {
        this.avgRating = avgRating;
    }

    public String getShopTitle() {
        return shopTitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Price is a string, so any arithmetic needs the caller to parse it first.
     */
    public String getPrice() {
        return price;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
