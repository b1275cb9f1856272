/*
 * Plain holder for what the API calls return. Each field has a getter and setter that read or
 * replace it directly, with no copying, validation or defaults. Response parsing creates an
 * instance and sets only the fields that call produces; the profile update, for example, sets just
 * statusCode, so every other field of that instance stays null or 0. Lists handed out are the
 * stored objects themselves, so a caller that edits one changes what any other holder of the same
 * instance sees.
 */
package com.evterex.rest.api;

import com.evterex.object.Category;
import com.evterex.object.ClusterShop;
import com.evterex.object.CommentProduct;
import com.evterex.object.CommentSale;
import com.evterex.object.CommentStore;
import com.evterex.object.Discount;
import com.evterex.object.GoodsServicesStore;
import com.evterex.object.HistoryObject;
import com.evterex.object.MarkerShop;
import com.evterex.object.ObjectBasket;
import com.evterex.object.ObjectChild;
import com.evterex.object.ObjectSearch;
import com.evterex.object.PersonalData;
import com.evterex.object.PhoneStore;
import com.evterex.object.PhotoStore;
import com.evterex.object.Product;
import com.evterex.object.ProductDetail;
import com.evterex.object.Sale;
import com.evterex.object.Store;
import com.evterex.object.StoreWithSales;

import java.util.ArrayList;

public class Session {

    /**
     * Kept exactly as set; nothing here checks or masks it, unlike the URL logging in BaseRequest.
     */
    private String token;
    private String resetPassword;
    private PersonalData personalData;
    private ArrayList<Store> stores;
    private Sale sale;
    private Store store;
    /**
     * discounts and newDiscountCount are set independently, so the count need not match the list
     * size.
     */
    private ArrayList<Discount> discounts;
    /**
     * Counts such as this one, objectBasketCount, newSalesCount and pages are Strings, so a caller
     * doing arithmetic must parse them and handle null or non-numeric text.
     */
    private String newDiscountCount;
    private String barcode;
    private ArrayList<StoreWithSales> storeWithSales;
    /**
     * HTTP status of the call that built this instance, for example 200 after a successful profile
     * update; 0 if never set.
     */
    private int statusCode;
    private ArrayList<Sale> sales;
    private ArrayList<PhoneStore> phoneStores;
    private ArrayList<PhotoStore> photoStores;
    /**
     * products and the four product lists after it are separate references; setting one never
     * changes another, so allProducts is not derived from the food, non-food and services lists
     * here.
     */
    private ArrayList<Product> products;
    private ArrayList<Product> foodProducts;
    private ArrayList<Product> nonFoodProducts;
    private ArrayList<Product> servicesProducts;
    private ArrayList<Product> allProducts;
    private ArrayList<Category> categories;
    /**
     * Basket count as text, set separately from objectBaskets; nothing keeps it equal to that
     * list's size.
     */
    private String objectBasketCount;
    private String newSalesCount;
    private ArrayList<ObjectBasket> objectBaskets;
    private String pages;
    private ArrayList<GoodsServicesStore> goodsServicesStores;

    private ArrayList<ClusterShop> clusterShops;

    private ArrayList<ObjectChild> objectChildren;

    private ArrayList<MarkerShop> markerShops;

    private ArrayList<ObjectSearch> objectSearches;

    private ArrayList<CommentSale> commentSales;

    private ArrayList<CommentStore> commentStores;

    private ArrayList<CommentProduct> commentProducts;

    /**
     * A single detail object, independent of the product lists.
     */
    private ProductDetail productDetail;

    private ArrayList<HistoryObject> historyObjects;

    /**
     * Returns the stored list itself, or null if none was set, never an empty list.
     */
    public ArrayList<Product> getNonFoodProducts() {
        return nonFoodProducts;
    }

    /**
     * Stores the caller's reference without copying, so later changes to that list show here;
     * passing null clears the field.
     */
    public void setNonFoodProducts(ArrayList<Product> nonFoodProducts) {
        this.nonFoodProducts = nonFoodProducts;
    }

    public ArrayList<Product> getServicesProducts() {
        return servicesProducts;
    }

    public void setServicesProducts(ArrayList<Product> servicesProducts) {
        this.servicesProducts = servicesProducts;
    }

    public ArrayList<Product> getFoodProducts() {
        return foodProducts;
    }

    public void setFoodProducts(ArrayList<Product> foodProducts) {
        this.foodProducts = foodProducts;
    }

    /**
     * Holds whatever list was last set; nothing computes it from the food, non-food and services
     * lists.
     */
    public ArrayList<Product> getAllProducts() {
        return allProducts;
    }

    public void setAllProducts(ArrayList<Product> allProducts) {
        this.allProducts = allProducts;
    }

    public ArrayList<HistoryObject> getHistoryObjects() {
        return historyObjects;
    }

    public void setHistoryObjects(ArrayList<HistoryObject> historyObjects) {
        this.historyObjects = historyObjects;
    }

    public ArrayList<ObjectSearch> getObjectSearches() {
        return objectSearches;
    }

    /**
     * The parameter name differs from the field, but the value is assigned as is, as in the other
     * renamed setters.
     */
    public void setObjectSearches(ArrayList<ObjectSearch> allObjectSearch) {
        this.objectSearches = allObjectSearch;
    }

    public ArrayList<CommentSale> getCommentSales() {
        return commentSales;
    }

    public void setCommentSales(ArrayList<CommentSale> commentSales) {
        this.commentSales = commentSales;
    }

    public ArrayList<CommentStore> getCommentStores() {
        return commentStores;
    }

    public void setCommentStores(ArrayList<CommentStore> commentStores) {
        this.commentStores = commentStores;
    }

    public ArrayList<CommentProduct> getCommentProducts() {
        return commentProducts;
    }

    public void setCommentProducts(ArrayList<CommentProduct> commentProducts) {
        this.commentProducts = commentProducts;
    }

    public ProductDetail getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(ProductDetail productDetail) {
        this.productDetail = productDetail;
    }

    public ArrayList<ClusterShop> getClusterShops() {
        return clusterShops;
    }

    public void setClusterShops(ArrayList<ClusterShop> allClusterShops) {
        this.clusterShops = allClusterShops;
    }

    public ArrayList<ObjectChild> getObjectChildren() {
        return objectChildren;
    }

    public void setObjectChildren(ArrayList<ObjectChild> allObjectChild) {
        this.objectChildren = allObjectChild;
    }

    public ArrayList<GoodsServicesStore> getGoodsServicesStores() {
        return goodsServicesStores;
    }

    public void setGoodsServicesStores(ArrayList<GoodsServicesStore> goodsServicesStores) {
        this.goodsServicesStores = goodsServicesStores;
    }

    public String getPages() {
        return pages;
    }

    /**
     * The page count arrives and is kept as text; no conversion happens here.
     */
    public void setPages(String allPages) {
        this.pages = allPages;
    }

    public String getObjectBasketCount() {
        return objectBasketCount;
    }

    /**
     * No check that the text is a number or non-negative.
     */
    public void setObjectBasketCount(String countObjectBasket) {
        this.objectBasketCount = countObjectBasket;
    }

    public String getNewSalesCount() {
        return newSalesCount;
    }

    public void setNewSalesCount(String countNewSales) {
        this.newSalesCount = countNewSales;
    }

    public ArrayList<MarkerShop> getMarkerShops() {
        return markerShops;
    }

    public void setMarkerShops(ArrayList<MarkerShop> allMarkerShops) {
        this.markerShops = allMarkerShops;
    }

    public ArrayList<ObjectBasket> getObjectBaskets() {
        return objectBaskets;
    }

    public void setObjectBaskets(ArrayList<ObjectBasket> objectBaskets) {
        this.objectBaskets = objectBaskets;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public ArrayList<StoreWithSales> getStoreWithSales() {
        return storeWithSales;
    }

    public void setStoreWithSales(ArrayList<StoreWithSales> storeWithSales) {
        this.storeWithSales = storeWithSales;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String myIdBarcode) {
        this.barcode = myIdBarcode;
    }

    public ArrayList<Discount> getDiscounts() {
        return discounts;
    }

    /**
     * The list is stored as given; duplicates or null elements are not filtered.
     */
    public void setDiscounts(ArrayList<Discount> allDiscounts) {
        this.discounts = allDiscounts;
    }

    public String getNewDiscountCount() {
        return newDiscountCount;
    }

    public void setNewDiscountCount(String countNewDiscount) {
        this.newDiscountCount = countNewDiscount;
    }

    /**
     * Single store, kept apart from the stores list; setting one does not touch the other.
     */
    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public ArrayList<PhotoStore> getPhotoStores() {
        return photoStores;
    }

    public void setPhotoStores(ArrayList<PhotoStore> allPhoto) {
        this.photoStores = allPhoto;
    }

    public ArrayList<PhoneStore> getPhoneStores() {
        return phoneStores;
    }

    public void setPhoneStores(ArrayList<PhoneStore> allPhones) {
        this.phoneStores = allPhones;
    }

    public ArrayList<Sale> getSales() {
        return sales;
    }

    public void setSales(ArrayList<Sale> allSales) {
        this.sales = allSales;
    }

    /**
     * Returns 0 when no response parsing set a status.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Any int is accepted, with no range check against HTTP status codes.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(String resetPassword) {
        this.resetPassword = resetPassword;
    }

    public String getToken() {
        return token;
    }

    /**
     * Replaces the token without affecting other fields; null clears it.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    /**
     * Only the reference is kept, so edits to the PersonalData object after setting are visible
     * through getPersonalData.
     */
    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public void setStores(ArrayList<Store> allStores) {
        this.stores = allStores;
    }

    /**
     * Single sale, separate from the sales list returned by getSales.
     */
    public Sale getSale() {
        return sale;
    }

    public void setSale(Sale sale) {
        this.sale = sale;
    }

}
