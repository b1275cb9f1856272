/*
 * Runs a combined search for a title and flattens the answer into one list of ObjectSearch
 * entries. The uncached GET carries the token and title in the query and the params map as
 * headers. The response status is saved in a field, and the inner SearchAllParser then reads four
 * JSON sections in a fixed order: shop-items, shops, marketing-campaigns, items-categories. It
 * builds Product, Store, Sale and Category objects and labels each with a localized heading from
 * the stored Context. The list is stored on a new shared ApiHelper.session, which the listener
 * receives together with the status code.
 */
package com.evterex.rest;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.R;
import com.evterex.object.Category;
import com.evterex.object.ObjectSearch;
import com.evterex.object.Product;
import com.evterex.object.Sale;
import com.evterex.object.Store;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetAllSearchRequest extends BaseRequest<Session> {

	/**
	 * Copied from the response before parsing. Only the value 200 makes the parser read the four
	 * sections.
	 */
	private int statusCode;
	/**
	 * Used only to look up the section heading strings. It must be able to return resources when
	 * the response is parsed.
	 */
	private Context context;

	public GetAllSearchRequest(Context context, String access_token,String title, Map<String, String> params, 
			Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		// The title goes into the query string exactly as given.
		super(Method.GET, "https://api.shop.example/api/web/v1/common/search-detail?access-token=" + access_token + "&title=" + title, params, listener, errorListener);
		this.context = context;
		this.setShouldCache(false);
	}
	
	/**
	 * Every entry of params is sent as an HTTP header. The superclass's getHeaders is not
	 * consulted.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return params;
	}

	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		// Must precede parser.parse, because SearchAllParser reads this field through the
		// enclosing instance.
		statusCode = response.statusCode;
		SearchAllParser parser = new SearchAllParser();
		synchronized (ApiHelper.class) {
			// Parsing and returning share the lock, so the session returned is the one this parser
			// just built.
			parser.parse(response.data);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	class SearchAllParser extends Parser{

		@Override
		protected Object parseNode(JsonNode node) {
			return parseSearchResults(node);
		}

		/**
		 * Builds one list in which the products come first, then stores, then sales, then
		 * categories. Within each section the entries keep their JSON order. For example, 2
		 * products, 0 shops, 1 sale and 3 categories give six entries in that order.
		 */
		protected Session parseSearchResults(JsonNode jsonNode){
			ApiHelper.session = new Session();
	   	    // For any other status, the session holds only the status code and setObjectSearches
	   	    // is never called.
	   	    if(statusCode == 200){	
	   	    	
	   	       ArrayList<ObjectSearch> allObject = new ArrayList<ObjectSearch>();

		     	 JsonNode productNode = jsonNode.path("shop-items");
	   	    	 // The section's "total" is read once and copied onto every product entry. It
	   	    	 // comes from the server, not from counting items, so "25" can accompany just two
	   	    	 // listed items.
	   	    	 String totalProduct = productNode.findValue("total").asText();
	   	    	 JsonNode itemsProduct = productNode.path("items");
	   	    	 Iterator<JsonNode> itemProduct = itemsProduct.elements();
	   	    	 while(itemProduct.hasNext()){
	   	    		 JsonNode jsonProduct = itemProduct.next();
		   	    	 String id = jsonProduct.findValue("id").asText();
		   	    	 String shopId = jsonProduct.findValue("shop_id").asText();
		   	    	 String categoryId = jsonProduct.findValue("category_id").asText();
		   	    	 String title = jsonProduct.findValue("title").asText();
		   	    	 String stockAvailability = jsonProduct.findValue("stock_availability").asText();
		   	    	 String price = jsonProduct.findValue("price").asText();
		   	    	 String unit = jsonProduct.findValue("uom").asText();
		   	    	 String shopTitle = jsonProduct.findValue("shop_title").asText();
		   	    	 String distance = jsonProduct.findValue("distance").asText();
		  
		   	    	 Product product = new Product(id, shopId, categoryId, title, stockAvailability, price, unit, distance, shopTitle);
		   	    	 
		   	    	 // Product entries carry the code 1 together with the R.string.products
		   	    	 // heading and the section total, so each entry can be grouped under its
		   	    	 // heading.
		   	    	 ObjectSearch productResult = new ObjectSearch(product, 1, context.getResources().getString(R.string.products), totalProduct);
		   	    	 
		   	    	 allObject.add(productResult);
	   	    	 }
	   	    	 
	   	    	 // The shops section has the same total and items layout as the shop-items
	   	    	 // section.
	   	    	 JsonNode shopsNode = jsonNode.path("shops");
	   	    	 String totalShops = shopsNode.findValue("total").asText();
	   	    	 JsonNode itemShops =shopsNode.path("items");
	   	    	 Iterator<JsonNode> itemShop = itemShops.elements();
		      	 
		      	 while(itemShop.hasNext()){
		      		 JsonNode shops = itemShop.next();
		      		 String id = shops.findValue("id").asText();
			      	 String userId = shops.findValue("user_id").asText();
			      	 String title = shops.findValue("title").asText();
			      	 String address = shops.findValue("address").asText();
			      	 String categoryId = shops.findValue("category_id").asText();
			      	 String photo = shops.findValue("photo").asText();	      	 
			      	 String lng = shops.findValue("lng").asText();
			      	 String lat = shops.findValue("lat").asText();
			      	 String status = shops.findValue("status").asText();
			      	 String integrated1c = shops.findValue("integrated_1c").asText();
			      	 String views = shops.findValue("views_count").asText();
			      	 String reviews = shops.findValue("reviews_count").asText();
			      	 String rating = shops.findValue("avg_rating").asText();
			      	 String workTimeMon = shops.findValue("work_time_mon").asText();
			      	 String workTimeTue = shops.findValue("work_time_tue").asText();
			      	 String workTimeWed = shops.findValue("work_time_wed").asText();
			      	 String workTimeThu = shops.findValue("work_time_thu").asText();
			      	 String workTimeFri = shops.findValue("work_time_fri").asText();
			      	 String workTimeSat = shops.findValue("work_time_sat").asText();
			      	 String workTimeSun = shops.findValue("work_time_sun").asText();
			      	 String lunchMon = shops.findValue("break_mon").asText();
			      	 String lunchTue = shops.findValue("break_tue").asText();
			      	 String lunchWed = shops.findValue("break_wed").asText();
			      	 String lunchThu = shops.findValue("break_thu").asText();
			      	 String lunchFri = shops.findValue("break_fri").asText();
			      	 String lunchSat = shops.findValue("break_sat").asText();
			      	 String lunchSun = shops.findValue("break_sun").asText();
			      	 String itemsCount = shops.findValue("items_count").asText();
			      	 String distance = shops.findValue("distance").asText();
			      	 String isSaved = shops.findValue("is_saved").asText();
			      	 String myRating = shops.findValue("my_rating").asText();
			      	 String myReview = shops.findValue("my_review").asText();
			      	 String description = shops.findValue("description").asText();
			      	 String sectionId = shops.findValue("section_id").asText();
			      	 String website = shops.findValue("website").asText();
			      	 String categoryTitle = shops.findValue("category_title").asText();
			      	 String isOpen = shops.findValue("is_open").asText();
			      	 
			      	 // An empty avg_rating becomes "0", so the Store always gets non-empty rating
			      	 // text.
			      	 if(rating.equals("")){
			      		 rating = "0";
			      	 }
			      	 
			      	 Store store = new Store(id, userId, title, address, categoryId, photo, lng, lat, status, integrated1c, views, reviews, rating, workTimeMon,
			      			 workTimeTue, workTimeWed, workTimeThu, workTimeFri, workTimeSat, workTimeSun, lunchMon, lunchTue, lunchWed, lunchThu, lunchFri,
			      			 lunchSat, lunchSun, itemsCount, distance, isSaved, myRating, myReview, description, sectionId, website, categoryTitle, isOpen);
			      	 
			      	 
			      	 // Store entries carry the code 2 and the R.string.objects heading, with the
			      	 // shops total shared by every store entry.
			      	 ObjectSearch storeResult = new ObjectSearch(store, 2, context.getResources().getString(R.string.objects), totalShops);
			      	 
			      	 allObject.add(storeResult);
		      	 }
		      	// The marketing-campaigns section is handled the same way and produces Sale
		      	// objects.
		      	JsonNode saleNode = jsonNode.path("marketing-campaigns");
		      	String totalSale = saleNode.findValue("total").asText();
		      	JsonNode sales = saleNode.path("items");
		      	Iterator<JsonNode> itemSale = sales.elements();
		      	
		      	while(itemSale.hasNext()){
		      		JsonNode jsonSale = itemSale.next();
		      		String id = jsonSale.findValue("id").asText();
			      	String userId = jsonSale.findValue("user_id").asText();
			      	String shopId = jsonSale.findValue("shop_id").asText();
			      	String title = jsonSale.findValue("title").asText();
			      	String description = jsonSale.findValue("description").asText();
			      	String dateFrom = jsonSale.findValue("date_from").asText();
			      	String dateTo = jsonSale.findValue("date_to").asText();
			      	String status = jsonSale.findValue("status").asText();
			      	String viewsCount = jsonSale.findValue("views_count").asText();
			      	String reviewsCount = jsonSale.findValue("reviews_count").asText();
			      	String avgRating = jsonSale.findValue("avg_rating").asText();
			      	String avatar = jsonSale.findValue("avatar").asText();
			      	String filename = jsonSale.findValue("filename").asText();
			      	String price = jsonSale.findValue("price").asText();
			      	String imageUrl = jsonSale.findValue("image_url").asText();
			      	String address = jsonSale.findValue("address").asText();
			      	String shopTitle = jsonSale.findValue("shop_title").asText();
			      	String distance = jsonSale.findValue("distance").asText();
			      	String lat = jsonSale.findValue("lat").asText();
			      	String lng = jsonSale.findValue("lng").asText();
			      	String myRating = jsonSale.findValue("my_rating").asText();
			      	String isNew = jsonSale.findValue("is_new").asText();
			      	String myReview = jsonSale.findValue("my_review").asText();
			      	
			      	// As with stores, an empty average rating is replaced with "0" before the Sale
			      	// is built.
			      	if(avgRating.equals("")){
			      		avgRating = "0";
			      	}
			      	
			      	Sale sale = new Sale(id, userId, shopId, title, description, dateFrom, dateTo, status, viewsCount, reviewsCount, avgRating,
			      			avatar, filename, price, imageUrl, address, shopTitle, distance, lat, lng, myRating, isNew, myReview);
			      	
			      	// Sale entries carry the code 3 and the R.string.sales heading.
			      	ObjectSearch saleResult = new ObjectSearch(sale, 3, context.getResources().getString(R.string.sales), totalSale);
			      	
			      	allObject.add(saleResult);
		      	}
		      	
		      	// Categories come last and use only id, name and shop_count from each item.
		      	JsonNode categoryNode = jsonNode.path("items-categories");
		      	String totalCategory = categoryNode.findValue("total").asText();
		      	JsonNode categories = categoryNode.path("items");
		      	Iterator<JsonNode> itemCategory = categories.elements();
		      	
		      	while(itemCategory.hasNext()){
		      		JsonNode jsonCategory = itemCategory.next();
		      		String id = jsonCategory.findValue("id").asText();
			      	String name = jsonCategory.findValue("name").asText();
			      	String shopCount = jsonCategory.findValue("shop_count").asText();
			      	
			      	Category category = new Category(id, name, shopCount);
			      	
			      	// Category entries carry the code 4 and the R.string.categories heading,
			      	// together with the category section total.
			      	ObjectSearch categoryResult = new ObjectSearch(category, 4, context.getResources().getString(R.string.categories), totalCategory);
			      	
			      	allObject.add(categoryResult);
		      	}
		      	// The list is attached only after all four sections have been read.
		      	ApiHelper.session.setObjectSearches(allObject);
	   	    }

	   	  // The status code is recorded on every path, so non-200 responses still reach the
	   	  // listener with their code.
	   	  ApiHelper.session.setStatusCode(statusCode);

	   	// The return value is not used; parseNetworkResponse returns ApiHelper.session instead.
	   	return null;
		}
	}
}
