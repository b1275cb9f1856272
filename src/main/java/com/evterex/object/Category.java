/*
 * Holds one category search result as three strings, set once in the constructor and read only
 * through getters.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для категорий товаров в результатах поиска
 */
public class Category implements Serializable {
    private String id;          // идентификатор категории
    private String name;        // наименование категории
    private String pointsCount; // количество организаций с товарами категории

    /**
     * shopCount is stored as pointsCount, the name the list rows read it under.
     */
    public Category(String id, String name, String shopCount) {
        this.id = id;
        this.name = name;
        this.pointsCount = shopCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returned as the text given, not a number; SearchCategoryAdapter puts it straight into its
     * label.
     */
    public String getPointsCount() {
        return pointsCount;
    }
}
