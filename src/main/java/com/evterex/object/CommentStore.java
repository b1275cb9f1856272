/*
 * Holds one review of a shop and the owner's reply, built from ten strings given by position and
 * read only through getters. It has the same getters as CommentSale, with a shopId where that
 * class has a campaignId.
 */
package com.evterex.object;

import java.io.Serializable;

/*
Модель данных для отзывов о коммерческих организациях
 */
public class CommentStore implements Serializable {
    private String userId;      // идентификатор автора отзыва
    private String shopId;      // идентификатор организации
    private String userText;    // текст отзыва
    private String sellerText;  // ответ владельца
    private String rating;      // оценка автора
    private String userDate;    // дата отзыва
    private String sellerDate;  // дата ответа
    private String userName;    // имя автора отзыва
    private String sellerName;  // имя владельца
    private String ownerId;     // идентификатор владельца

    /**
     * description, answer, reviewDate, answerDate, nameUser and nameSeller are stored as userText,
     * sellerText, userDate, sellerDate, userName and sellerName, the names the review rows read.
     */
    public CommentStore(String userId, String shopId, String description, String answer, String rating, String reviewDate, String answerDate, String nameUser, String nameSeller, String ownerId) {
        // Argument order is userId, shopId, the six review and reply values with the rating among
        // them, then ownerId; all are Strings, so the compiler does not catch a swap.
        this.userId = userId;
        this.shopId = shopId;
        this.userText = description;
        this.sellerText = answer;
        this.rating = rating;
        this.userDate = reviewDate;
        this.sellerDate = answerDate;
        this.userName = nameUser;
        this.sellerName = nameSeller;
        this.ownerId = ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserText() {
        return userText;
    }

    /**
     * The reply text, reply date and seller name are held apart, with no check that they are set
     * together.
     */
    public String getSellerText() {
        return sellerText;
    }

    /**
     * The rating is the text received, for example "4".
     */
    public String getRating() {
        return rating;
    }

    /**
     * The review date as the text received; nothing here parses it.
     */
    public String getUserDate() {
        return userDate;
    }

    public String getSellerDate() {
        return sellerDate;
    }

    public String getUserName() {
        return userName;
    }

    public String getSellerName() {
        return sellerName;
    }
}
