/*
 * Holds one photo of an organization as an id and an image URL string; only the URL is exposed,
 * and both are fixed at construction.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для фоток коммерческих оранизаций пользователя
 */
public class PhotoStore implements Serializable {
    private String photoId;
    private String imageUrl;

    public PhotoStore(String idPhoto, String imageUrl){
        this.photoId = idPhoto;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
