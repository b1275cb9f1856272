package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для категорий коммерческих организаций и услуг в каталоге
 */
public class GoodsServicesStore implements Serializable {
    private String parentId;            // идентификатор родительской секции
    private String id;                  // идентификатор
    private String name;                // наименование секции
    private String totalChildrenCount;  // общее количество подсекций
    private String status;              // статус
    private String dataType;            // тип данных (s-секции коммерческих организациий и услуг, e-коммерческие организации, p-услуги)
    private String chosenChildrenCount; // общее количество выбранных подсекций
    private String level;               // уровень вложения категории ("0","1","2" и т.д.)
    private String price;               // цена на услугу
    private String unit;                 // единица измерения для услуги
    /**
     * Starts as true, so every entry passes the filter until setFilterStatus(false) is called.
     */
    private boolean filterStatus = true;

    /**
     * Only the name is set. The id, parentId, counts and every other string stay null.
     */
    public GoodsServicesStore(String sectionName) {
        this.name = sectionName;
    }

    /**
     * All counts, the status and the price are kept as the strings
     * given, with no parsing and no null checks.
     */
    public GoodsServicesStore(String parentId, String level, String sectionId, String sectionName, String totalChildrenCount, String dataType, String chosenChildrenCount, String status, String price, String unit) {
        this.parentId = parentId;
        this.level = level;
        this.id = sectionId;
        this.name = sectionName;
        this.totalChildrenCount = totalChildrenCount;
        this.dataType = dataType;
        this.chosenChildrenCount = chosenChildrenCount;
        this.status = status;
        this.price = price;
        this.unit = unit;
    }

    public boolean getFilterStatus() {
        return filterStatus;
    }

    public void setFilterStatus(boolean filterStatus) {
        this.filterStatus = filterStatus;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the raw string, which is null for an entry built with the name-only constructor.
     */
    public String getChosenChildrenCount() {
        return chosenChildrenCount;
    }
}
