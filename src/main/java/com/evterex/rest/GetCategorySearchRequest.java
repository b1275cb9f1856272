/*
 * Searches item categories by title and turns the JSON reply into Category values on the shared
 * ApiHelper.session. parseNetworkResponse stores the status code before it runs the inner parser,
 * because the parser reads that field to decide whether to read the body at all. Parsing and
 * returning the session happen under one lock on ApiHelper.class, so the session that is returned
 * is the one this response built.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.Category;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetCategorySearchRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetCategorySearchRequest(String token, String textSearch, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
           super(Method.GET, "https://shop.example/api/web/v1/item-categories/search?access-token=" + token + "&title=" + textSearch, params, listener, errorListener);
           // Keeps Volley from caching or reusing this search reply, so each search reaches the
           // server.
           setShouldCache(false);
   }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        Parser parser = new SearchCategoryParser();
        // parse replaces the static ApiHelper.session, and this lock is held until
        // Response.success captures it. Without it, a parallel request could swap in its own
        // session in between.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class SearchCategoryParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode jsonNode) {

            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Category> allCategory = new ArrayList<Category>();

                // elements() walks each entry of the top-level array. An empty array still stores
                // an empty list.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonCategory = ite.next();

                    // findValue searches this element and anything nested in it, and asText turns
                    // numbers into text. For example, {"id":7,"name":"Food","shop_count":12}
                    // becomes Category("7", "Food", "12").
                    String id = jsonCategory.findValue("id").asText();
                    String name = jsonCategory.findValue("name").asText();
                    String shopCount = jsonCategory.findValue("shop_count").asText();

                    Category category = new Category(id, name, shopCount);
                    allCategory.add(category);
                }

                ApiHelper.session.setCategories(allCategory);
            }

            // Set for every status, so a listener can tell a non-200 reply, which has no category
            // list, from a successful one.
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
