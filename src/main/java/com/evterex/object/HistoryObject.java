/*
 * Holds one entry of the user's view history: when it happened, what kind of object it was, its
 * id, its title and extra info, all strings fixed at construction.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для истории просмотров пользователя
 */
public class HistoryObject implements Serializable {
    private String createdAt;   // дата и время просмотра
    private String type;        // тип объекта ("shop", "marketing_campaign", "shop_item")
    private String objectId;    // идентификатор объекта
    private String title;       // наименование объекта
    private String info;        // дополнительная информация

    /**
     * dateOfRegistration, modelType, modelId and addInfo are stored as createdAt, type, objectId
     * and info.
     */
    public HistoryObject(String dateOfRegistration, String modelType, String modelId, String title, String addInfo) {
        this.createdAt = dateOfRegistration;
        this.type = modelType;
        this.objectId = modelId;
        this.title = title;
        this.info = addInfo;
    }

    /**
     * The date and time text as received, not parsed.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * The raw type text; comparing it with the values named for the field is left to the caller,
     * and any other text passes through unchanged.
     */
    public String getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }
}
