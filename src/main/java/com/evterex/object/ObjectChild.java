/*
 * Holds one catalog subcategory, with id and name fixed at construction and a selected flag that
 * can change afterwards.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для подкатегорий каталога (выбор категорий для карты)
 */
public class ObjectChild implements Serializable {
    private String id;          // идентификатор подкатегории
    private String name;        // наименование подкатегории
    /**
     * Starts as false; the list's checkboxes set it.
     */
    private boolean selected;   // выбрана ли подкатегория пользователем

    /**
     * title is stored as name.
     */
    public ObjectChild(String id, String title) {
        this.id = id;
        this.name = title;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes only this object's flag; since the class is Serializable, the flag goes with the
     * object when it is serialized.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
