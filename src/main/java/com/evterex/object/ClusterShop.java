/*
 * Holds one map cluster: its position as two doubles, plus the shop count and marker type as
 * strings, all fixed at construction.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для кластеров (групп организаций) на интерактивной карте
 */
public class ClusterShop implements Serializable {
    private double latitude;    // широта
    private double longitude;   // долгота
    private String count;       // количество организаций в кластере
    private String markerType;  // тип маркера

    /**
     * shopCount is stored as count; latitude and longitude are kept as passed, with no range
     * check.
     */
    public ClusterShop(double latitude, double longitude, String shopCount, String markerType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.count = shopCount;
        this.markerType = markerType;
    }

    /**
     * A cluster has no shop of its own: its marker carries the shop count as its snippet, so the
     * count is what a drawn cluster marker is matched by.
     */
    public String getCount() {
        return count;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
