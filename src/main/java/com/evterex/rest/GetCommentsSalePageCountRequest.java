/*
 * Loads one page of reviews for a marketing campaign and turns a 200 reply's JSON array into
 * CommentSale values on the shared ApiHelper.session. The status code is stored in a field before
 * parsing because the inner parser checks it. The parse and the Response.success call run together
 * under the ApiHelper.class lock. No pagination header is read, so the session it returns has no
 * page count.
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

public class GetCommentsSalePageCountRequest extends BaseRequest<Session> {

    /**
     * Filled from the response before the parser runs. A value other than 200 skips the body.
     */
    private int statusCode;

    public GetCommentsSalePageCountRequest(String token, String id, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The id and page are appended as given, so id "8" and page "2" end the URL with
        // &id=8&page=2.
        super(Method.GET, "https://shop.example/api/web/v1/marketing-campaigns/reviews?access-token=" + token + "&id=" + id + "&page=" + page, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        Parser parser = new CommentsSaleParser();
        // Holding the class lock from parse to Response.success keeps a parallel request from
        // replacing the static session before this one is captured.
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

            // Each reply builds a new Session, so nothing from an earlier page survives in it.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<CommentSale> allCommentSale = new ArrayList<CommentSale>();

                // One CommentSale per array element. An empty array leaves an empty list that is
                // still stored.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonSale = ite.next();

                    // findValue returns the first field of that name in the element or its nested
                    // nodes. asText turns a rating of 5 into "5".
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

            // Recorded for every status, so a non-200 reply arrives with its code but without a
            // review list.
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
