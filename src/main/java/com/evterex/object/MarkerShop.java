/*
 * Holds one organization shown as a map point: identifiers, title, address, coordinates as doubles
 * and several flags kept as strings. Values are set once in the constructor and exposed only
 * through getters, so a marker does not change after creation.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для точек - организаций на интерактивно карте
 */
public class MarkerShop implements Serializable {
    private String shopId;
    private String shopTitle;
    private String shopAddress;
    /**
     * Coordinates are the only numeric fields; everything else, including distance, stays a string
     * as given.
     */
    private double latitude;
    private double longitude;
    private String markerType;
    private String saveItemInStore;
    private String distance;
    private String sectionId;
    private String integrated1c;
    private String open;

    /**
     * Parameters come in a different order from the fields: saveItemInStore and distance come
     * before markerType, so callers must pass them in this order.
     */
    public MarkerShop(String shopId, String shopTitle, String shopAddress, double latitude, double longitude, String saveItemInStore, String distance, String markerType, String sectionId, String integrated_1c, String isOpen) {
        this.shopId = shopId;
        this.shopTitle = shopTitle;
        this.shopAddress = shopAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.saveItemInStore = saveItemInStore;
        this.distance = distance;
        this.markerType = markerType;
        this.sectionId = sectionId;
        this.integrated1c = integrated_1c;
        this.open = isOpen;
    }

    public String getOpen() {
        return open;
    }

    public String getIntegrated1c() {
        return integrated1c;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getDistance() {
        return distance;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopTitle() {
        return shopTitle;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getSaveItemInStore() {
        return saveItemInStore;
    }
}
