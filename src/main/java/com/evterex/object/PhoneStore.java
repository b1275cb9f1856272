/*
 * Holds one phone entry of an organization as an id and a title; only the title is exposed, and
 * both are fixed at construction.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для телефонов коммерческих оранизаций пользователя
 */
public class PhoneStore implements Serializable {
    private String phoneId;
    private String phoneTitle;

    public PhoneStore(String idPhone, String titlePhone){
        this.phoneId = idPhone;
        this.phoneTitle = titlePhone;
    }

    public String getPhoneTitle() {
        return phoneTitle;
    }
}
