/*
 * Loads one page of reviews for a shop item and turns a 200 reply's JSON array into CommentProduct
 * values on the shared ApiHelper.session. parseNetworkResponse first records the status code in a
 * field, because the inner parser reads it. It then parses and returns the session while holding
 * the ApiHelper.class lock. Unlike the request without a page argument, it reads no pagination
 * header, and the fresh session is given no page count.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.CommentProduct;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetCommentsProductPageCountRequest extends BaseRequest<Session> {

    /**
     * Written before parsing and read by the inner parser. Only 200 makes it read the review
     * array.
     */
    private int statusCode;

    public GetCommentsProductPageCountRequest(String token, String id, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The page text is appended as given, so page "3" ends the URL with &page=3.
        super(Method.GET, "https://shop.example/api/web/v1/shop-items/reviews?access-token=" + token + "&id=" + id + "&page=" + page, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        // The body is decoded with the platform default charset, for the log only.
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        Parser parser = new CommentsProductParser();
        // Without this lock, another request could replace the static session between parse and
        // Response.success. This listener would then receive the other request's session.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class CommentsProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode jsonNode) {

            // A new Session for each reply, so reviews from a previous page never remain in the
            // returned object.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<CommentProduct> allCommentProducts = new ArrayList<CommentProduct>();

                // Each array element is one review. An empty page yields an empty list, which is
                // still stored.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonProduct = ite.next();

                    // findValue takes the first matching field in this element or anything nested
                    // inside it. asText gives numbers as text, so rating 4 becomes "4".
                    String id = jsonProduct.findValue("id").asText();
                    String userId = jsonProduct.findValue("user_id").asText();
                    String itemId = jsonProduct.findValue("item_id").asText();
                    String barcode = jsonProduct.findValue("barcode").asText();
                    String description = jsonProduct.findValue("description").asText();
                    String answer = jsonProduct.findValue("answer").asText();
                    String rating = jsonProduct.findValue("rating").asText();
                    String reviewDate = jsonProduct.findValue("review_date").asText();
                    String answerDate = jsonProduct.findValue("answer_date").asText();
                    String nameUser = jsonProduct.findValue("author_username").asText();
                    String nameSeller = jsonProduct.findValue("owner_username").asText();
                    String ownerId = jsonProduct.findValue("owner_id").asText();

                    CommentProduct commentProduct = new CommentProduct(id, userId, itemId, barcode, description, answer, rating, reviewDate, answerDate, nameUser, nameSeller, ownerId);
                    allCommentProducts.add(commentProduct);
                }
                
                ApiHelper.session.setCommentProducts(allCommentProducts);
            }

            // Set for every status, so a non-200 reply comes back with a code but no review list.
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
