/*
 * Loads shop reviews without a page argument and also captures the X-Pagination-Page-Count header.
 * parseNetworkResponse saves the header and the status code in fields first, because the inner
 * parser copies both into a fresh ApiHelper.session. A 200 reply's JSON array becomes CommentStore
 * values. Parsing and returning the session run under one lock on ApiHelper.class.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.CommentStore;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetCommentsStoreRequest extends BaseRequest<Session> {

    /**
     * The header is kept as text, so a count of 6 is stored as "6". It is null when the header is
     * absent.
     */
    private String pageCount;
    private int statusCode;

    public GetCommentsStoreRequest(String token, String id, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://shop.example/api/web/v1/shops/reviews?access-token=" + token + "&id=" + id, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response headers " + response.headers);

        // Read before parse runs, because parseSession copies it into the session at the end.
        pageCount = response.headers.get("X-Pagination-Page-Count");

        statusCode = response.statusCode;

        Parser parser = new CommentsStoreParser();
        // The lock covers parse's replacement of ApiHelper.session and its capture by
        // Response.success, so the listener gets this reply's session.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class CommentsStoreParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode jsonNode) {

            // A fresh Session, so the reviews and page count returned belong only to this reply.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<CommentStore> allCommentStores = new ArrayList<CommentStore>();

                // Each element of the top-level array is one review. An empty array yields an
                // empty stored list.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();

                    // findValue also searches nested nodes of the element, and asText turns
                    // numbers such as a user_id of 31 into "31".
                    String userId = jsonStore.findValue("user_id").asText();
                    String shopId = jsonStore.findValue("shop_id").asText();
                    String description = jsonStore.findValue("description").asText();
                    String answer = jsonStore.findValue("answer").asText();
                    String rating = jsonStore.findValue("rating").asText();
                    String reviewDate = jsonStore.findValue("review_date").asText();
                    String answerDate = jsonStore.findValue("answer_date").asText();
                    String nameUser = jsonStore.findValue("author_username").asText();
                    String nameSeller = jsonStore.findValue("owner_username").asText();
                    String ownerId = jsonStore.findValue("owner_id").asText();

                    CommentStore commentStore = new CommentStore(userId, shopId, description, answer, rating, reviewDate, answerDate, nameUser, nameSeller, ownerId);
                    allCommentStores.add(commentStore);
                }

                ApiHelper.session.setCommentStores(allCommentStores);
            }

            // Set for every status, while the review list is set only on 200.
            ApiHelper.session.setStatusCode(statusCode);
            // Set whatever the status, so the header text, or null, is carried even on a non-200
            // reply.
            ApiHelper.session.setPages(pageCount);

            return null;
        }
    }
}
