/*
 * Loads campaign reviews without a page argument and also captures the X-Pagination-Page-Count
 * header. parseNetworkResponse stores that header and the status code in fields before parsing,
 * because the inner parser copies both into a fresh ApiHelper.session. A 200 reply's JSON array
 * becomes CommentSale values. The parse and the return of the session share one lock on
 * ApiHelper.class.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.CommentSale;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetCommentsSaleRequest extends BaseRequest<Session> {

    /**
     * The header is kept as text, so a page count of 3 is stored as "3". It stays null when the
     * header is missing.
     */
    private String pageCount;
    private int statusCode;

    public GetCommentsSaleRequest(String token, String id, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://shop.example/api/web/v1/marketing-campaigns/reviews?access-token=" + token + "&id=" + id, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response headers " + response.headers);

        // Read before parsing, because parseSession sets the session's pages from this field at
        // its end.
        pageCount = response.headers.get("X-Pagination-Page-Count");

        statusCode = response.statusCode;

        Parser parser = new CommentsSaleParser();
        // The lock spans the replacement of ApiHelper.session and its capture by Response.success,
        // so the listener gets this reply's session.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class CommentsSaleParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode jsonNode) {

            // A fresh Session, so the reviews and page count returned belong only to this reply.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<CommentSale> allCommentSale = new ArrayList<CommentSale>();

                // Each element of the top-level array is one review. An empty array yields an
                // empty stored list.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonSale = ite.next();

                    // findValue searches the element and any nested nodes, and asText renders
                    // numbers as text, for example campaign_id 14 as "14".
                    String userId = jsonSale.findValue("user_id").asText();
                    String campaignId = jsonSale.findValue("campaign_id").asText();
                    String description = jsonSale.findValue("description").asText();
                    String answer = jsonSale.findValue("answer").asText();
                    String rating = jsonSale.findValue("rating").asText();
                    String reviewDate = jsonSale.findValue("review_date").asText();
                    String answerDate = jsonSale.findValue("answer_date").asText();
                    String nameUser = jsonSale.findValue("author_username").asText();
                    String nameSeller = jsonSale.findValue("owner_username").asText();
                    String ownerId = jsonSale.findValue("owner_id").asText();

                    CommentSale commentSale = new CommentSale(userId, campaignId, description, answer, rating, reviewDate, answerDate, nameUser, nameSeller, ownerId);
                    allCommentSale.add(commentSale);
                }

                ApiHelper.session.setCommentSales(allCommentSale);
            }

            // Set for every status, while the review list is filled only on 200.
            ApiHelper.session.setStatusCode(statusCode);
            // Set regardless of status, so the header text, or null, is present even on a non-200
            // reply.
            ApiHelper.session.setPages(pageCount);

            return null;
        }
    }
}
