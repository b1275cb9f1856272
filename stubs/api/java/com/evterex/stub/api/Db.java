/*
 * Stand-in for the data behind the app's REST API (the hosts https://<host>.example/api/web/v1/...),
 * which can't be had: what ApiStub holds in memory, seeded from data.json beside this class.
 * Plain public fields, so that a test can read what the stand-in holds after the app has called it.
 */
package com.evterex.stub.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

public class Db {

    public static class Account {
        public int id;
        public String email, password, provider = "", token, barcode;
        public String fullName = "", phone = "", birthday = "", address = "";
        public String gender = "", married = "", hasCar = "", hasChildren = "";
        /** Campaigns this account has marked read. */
        public Set<Integer> readCampaigns = new LinkedHashSet<>();
    }

    /** A shop category; it belongs to one of the app's sections (1 food, 8 beauty, 13 electronics, ...). */
    public static class ShopCategory {
        public int id, sectionId;
        public String title;
    }

    /** An item category; parentId 0 marks a root (4 food, 128 non-food, 300 services). */
    public static class Category {
        public int id, parentId;
        public String name;
    }

    public static class Shop {
        public int id, userId, categoryId, views;
        public String title, owner, address, description = "", website = "";
        public double lat, lng;
        public boolean integrated1c;
        /** Seven entries, Monday first: "09:00-21:00", or "" for a day off (hours) or no break (breaks). */
        public List<String> hours = new ArrayList<>(), breaks = new ArrayList<>();
        public List<String> phones = new ArrayList<>(), photos = new ArrayList<>();
    }

    public static class Item {
        public int id, shopId, categoryId, stock, views;
        public String title, price = "", uom = "", barcode = "", description = "";
        public String manufacturer = "", manufacturerLogo = "", partner = "";
        public List<String> images = new ArrayList<>();
    }

    /** A sale (marketing campaign); it runs from fromDay to toDay, counted in days from the server's start. */
    public static class Campaign {
        public int id, shopId, fromDay, toDay, views;
        public String title, description = "", price = "", image = "";
    }

    public static class Discount {
        public int id, userId, shopId;
        public String barcode, title;
        public boolean isNew;
    }

    /** type is "shop", "shop_item" or "marketing_campaign"; targetId the id of that object. */
    public static class Review {
        public int id, userId, targetId, rating;
        public String type, description = "", answer = "";
        public long date, answerDate;
    }

    /** One entry of an account's basket; price is the price when it was saved. */
    public static class SavedItem {
        public int id, userId, shopId, itemId;
        public String itemType, price = "", checked = "";
    }

    public static class SavedShop {
        public int userId, shopId;
    }

    /** A detail view by an account: type as in Review, id the object viewed, time in seconds. */
    public static class Visit {
        public int userId, id;
        public String type;
        public long time;
    }

    public static class Order {
        public int id, userId;
        public long time;
        public JsonNode data;
    }

    public List<Account> accounts = new ArrayList<>();
    public List<ShopCategory> shopCategories = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Shop> shops = new ArrayList<>();
    public List<Item> items = new ArrayList<>();
    public List<Campaign> campaigns = new ArrayList<>();
    public List<Discount> discounts = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();
    public List<SavedItem> basket = new ArrayList<>();
    public List<SavedShop> favourites = new ArrayList<>();
    public List<Visit> history = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    /** E-mails that asked for a password reset. */
    public List<String> passwordResets = new ArrayList<>();

    public static Db load() {
        try (InputStream in = Db.class.getResourceAsStream("data.json")) {
            return new ObjectMapper().readValue(in, Db.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Account account(String token) {
        return accounts.stream().filter(a -> a.token.equals(token)).findFirst().orElse(null);
    }

    public Shop shop(int id) {
        return shops.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    public Item item(int id) {
        return items.stream().filter(i -> i.id == id).findFirst().orElse(null);
    }

    public Campaign campaign(int id) {
        return campaigns.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    public Category category(int id) {
        return categories.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        return list.stream().mapToInt(id).max().orElse(0) + 1;
    }
}
