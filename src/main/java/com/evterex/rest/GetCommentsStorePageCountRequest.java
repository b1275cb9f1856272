/*
 * Loads one page of reviews for a shop and turns a 200 reply's JSON array into CommentStore values
 * on the shared ApiHelper.session. The status code goes into a field before parsing because the
 * inner parser tests it. Parsing and returning the session happen under the ApiHelper.class lock.
 * No pagination header is read, so the returned session gets no page count.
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

public class GetCommentsStorePageCountRequest extends BaseRequest<Session> {

    /**
     * Set from the response before the parser runs. Only 200 leads to reading the body.
     */
    private int statusCode;

    public GetCommentsStorePageCountRequest(String token, String id, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // Values are appended as given, so id "5" and page "4" end the URL with &id=5&page=4.
        super(Method.GET, "https://shop.example/api/web/v1/shops/reviews?access-token=" + token + "&id=" + id + "&page=" + page, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        Parser parser = new CommentsStoreParser();
        // parse swaps the static ApiHelper.session, and the lock keeps another request from
        // swapping it again before Response.success captures it.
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

            // A new Session per reply, so no reviews from another page remain in the returned
            // object.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<CommentStore> allCommentStores = new ArrayList<CommentStore>();

                // Iterates each review in the top-level array. An empty array still stores an
                // empty list.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();

                    // findValue takes the first match in the element or its nested nodes, and
                    // asText renders a shop_id of 9 as "9".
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

            // Recorded for every status, so a non-200 reply has a code but no review list.
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
