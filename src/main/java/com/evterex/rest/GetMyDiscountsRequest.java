/*
 * Fetches the signed-in user's discounts with a GET that carries the access token in the query
 * string, then turns the JSON array body into Discount objects. parseNetworkResponse first records
 * the HTTP status in statusCode. Then, under a lock on ApiHelper.class, it runs the inner parser,
 * which replaces the shared ApiHelper.session with a fresh Session and fills it. That same Session
 * is handed to the listener. The status must be stored before parsing, because the parser reads it
 * to decide whether to build the list.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.Discount;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetMyDiscountsRequest extends BaseRequest<Session> {

    /**
     * Written by parseNetworkResponse before parsing and read by the inner parser, which sees it
     * because it is a non-static inner class.
     */
    private int statusCode;

    public GetMyDiscountsRequest(String tokenId, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/discounts?access-token=" + tokenId, listener, errorListener);

        // Caching is off, so every call goes to the network.
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        // The lock covers both replacing ApiHelper.session inside parse and reading it back, so
        // another request that locks the same class can't swap the session in between.
        synchronized (ApiHelper.class) {
            new MyDiscountsParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class MyDiscountsParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseDiscounts(node);
        }

        protected Session parseDiscounts(JsonNode node) {
            // A new Session is made for every response, so values from earlier requests never
            // carry over.
            ApiHelper.session = new Session();

            // Only a 200 builds the list; for any other code the Session gets just the status
            // code.
            if (statusCode == 200) {
                ArrayList<Discount> discounts = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonDiscount = it.next();

                    // findValue also searches nested nodes and returns null for a missing key, so
                    // every element must carry all eight keys or asText throws.
                    String id = jsonDiscount.findValue("id").asText();
                    String user_id = jsonDiscount.findValue("user_id").asText();
                    String shop_id = jsonDiscount.findValue("shop_id").asText();
                    String barcode = jsonDiscount.findValue("barcode").asText();
                    String title = jsonDiscount.findValue("title").asText();
                    String shop_title = jsonDiscount.findValue("shop_title").asText();
                    String shop_address = jsonDiscount.findValue("shop_address").asText();
                    String is_new = jsonDiscount.findValue("is_new").asText();
                    // The two empty strings fill constructor slots that this endpoint's JSON
                    // doesn't supply.
                    Discount discount = new Discount(id, user_id, shop_id, barcode, title, "",
                            "", is_new, shop_title, shop_address);
                    discounts.add(discount);
                }
                ApiHelper.session.setDiscounts(discounts);
            }

            ApiHelper.session.setStatusCode(statusCode);

            // The null return is not used here: the result travels through ApiHelper.session.
            return null;
        }
    }

}
