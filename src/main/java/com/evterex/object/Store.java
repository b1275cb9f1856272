/*
 * Holds one organization's profile: owner, title, address, category, coordinates, rating and
 * review counts, work hours and a lunch break for each day of the week, website, description, and
 * the current user's own rating and review. Every value is a string stored unchanged by a single
 * 37-argument constructor. Only myRating and myReview have setters; everything else is fixed once
 * the object is built.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для коммерчесих организаций
 */
public class Store implements Serializable {
    private String id;              // идентификатор
    private String userId;          // идентификатор пользователя-владельца коммерческой организации
    private String title;           // профиль (наименование)
    private String address;         // адрес
    private String categoryId;      // идентификатор категории организации
    private String photo;
    /**
     * Longitude comes before latitude both here and in the constructor's arguments, the reverse of
     * MarkerShop, so callers must keep that order.
     */
    private String lng;             // долгота
    private String lat;             // широта
    private String status;
    private String integrated1c;    // идентификтор принадлежности организации к сети
    private String views;           // количество просмотров организации
    private String reviews;         // количество отзывов
    private String rating;          // общая оценка пользователями
    /**
     * Schedule data is split into fourteen strings, one work field and one break field per day
     * from Monday to Sunday. Each has its own getter, and no field combines them.
     */
    private String dayWorkMon;      // дни работы
    private String dayWorkTue;
    private String dayWorkWed;
    private String dayWorkThu;
    private String dayWorkFri;
    private String dayWorkSat;
    private String dayWorkSun;
    private String lunchMon;         // перерывы в работе
    private String lunchTue;
    private String lunchWed;
    private String lunchThu;
    private String lunchFri;
    private String lunchSat;
    private String lunchSun;
    private String itemCount;       // количество позиций в каталоге организации
    private String distance;        // удаленность организации от пользователя
    private String saved;           // статус сохранения в корзину
    private String myRating;        // индивидуальный рейтинг пользователя
    private String myReview;        // отзыв пользователя
    private String description;     // описание организации
    private String sectionId;       // идентификатор категории ОКВЭД
    private String website;         // URL сайта организации
    private String categoryTitle;   // наименование категории организации
    /**
     * Open flag as a string; its values are not checked here.
     */
    private String open;

    /**
     * Arguments are assigned in declared order; isSaved goes to saved and isOpen to open. With 37
     * arguments of one type, the compiler cannot catch two swapped arguments, so callers must
     * follow this order exactly.
     */
    public Store(String id, String userId, String title, String address, String categoryId, String photo, String lng, String lat, String status, String integrated1c, String views, String reviews, String rating, String dayWorkMon, String dayWorkTue, String dayWorkWed, String dayWorkThu, String dayWorkFri, String dayWorkSat, String dayWorkSun, String lunchMon, String lunchTue, String lunchWed, String lunchThu, String lunchFri, String lunchSat, String lunchSun, String itemCount, String distance, String isSaved, String myRating, String myReview, String description, String sectionId, String website, String categoryTitle, String isOpen) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.address = address;
        this.categoryId = categoryId;
        this.photo = photo;
        this.lng = lng;
        this.lat = lat;
        this.status = status;
        this.integrated1c = integrated1c;
        this.views = views;
        this.reviews = reviews;
        this.rating = rating;
        this.dayWorkMon = dayWorkMon;
        this.dayWorkTue = dayWorkTue;
        this.dayWorkWed = dayWorkWed;
        this.dayWorkThu = dayWorkThu;
        this.dayWorkFri = dayWorkFri;
        this.dayWorkSat = dayWorkSat;
        this.dayWorkSun = dayWorkSun;
        this.lunchMon = lunchMon;
        this.lunchTue = lunchTue;
        this.lunchWed = lunchWed;
        this.lunchThu = lunchThu;
        this.lunchFri = lunchFri;
        this.lunchSat = lunchSat;
        this.lunchSun = lunchSun;
        this.itemCount = itemCount;
        this.distance = distance;
        this.saved = isSaved;
        this.myRating = myRating;
        this.myReview = myReview;
        this.description = description;
        this.sectionId = sectionId;
        this.website = website;
        this.categoryTitle = categoryTitle;
        this.open = isOpen;
    }

    /**
     * Lunch getters return the per-day break string as given, which is null if the constructor got
     * null.
     */
    public String getLunchMon() {
        return lunchMon;
    }

    public String getLunchTue() {
        return lunchTue;
    }

    public String getLunchWed() {
        return lunchWed;
    }

    public String getLunchThu() {
        return lunchThu;
    }

    public String getLunchFri() {
        return lunchFri;
    }

    public String getLunchSat() {
        return lunchSat;
    }

    public String getLunchSun() {
        return lunchSun;
    }

    public String getOpen() {
        return open;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getWebsite() {
        return website;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getDescription() {
        return description;
    }

    public String getMyReview() {
        return myReview;
    }

    /**
     * Together with setMyRating, lets the user's own review and rating change on an existing
     * object.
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

    /**
     * Returned as the string passed in; parse it before using it as a coordinate.
     */
    public String getLng() {
        return lng;
    }

    public String getLat() {
        return lat;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * Returns the saved status string unchanged; no boolean is derived from it.
     */
    public String getSaved() {
        return saved;
    }

    /**
     * Catalogue item count as a string; it is not derived from any list held here.
     */
    public String getItemCount() {
        return itemCount;
    }

    /**
     * Returns Monday's work string as given; the other day getters follow the same pattern.
     */
    public String getDayWorkMon() {
        return dayWorkMon;
    }

    public String getDayWorkTue() {
        return dayWorkTue;
    }

    public String getDayWorkWed() {
        return dayWorkWed;
    }

    public String getDayWorkThu() {
        return dayWorkThu;
    }

    public String getDayWorkFri() {
        return dayWorkFri;
    }

    public String getDayWorkSat() {
        return dayWorkSat;
    }

    public String getDayWorkSun() {
        return dayWorkSun;
    }

    /**
     * Overall rating as a string; distinct from myRating, which is the current user's own score.
     */
    public String getRating() {
        return rating;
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
     * Number of reviews as a string, kept as given; it does not change when setMyReview is called.
     */
    public String getReviews() {
        return reviews;
    }
}
