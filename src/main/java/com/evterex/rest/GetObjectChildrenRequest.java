/*
 * Fetches the entries listed under a given id from the categories endpoint and turns the JSON
 * array into ObjectChild id/title pairs stored in a fresh shared Session. No access token is sent;
 * the URL carries only the id. statusCode is saved before the ApiHelper.class lock is taken and
 * the parser runs, since the parser checks it. The Session the parser leaves in ApiHelper.session
 * is what the listener gets.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.ObjectChild;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetObjectChildrenRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetObjectChildrenRequest(String idChild, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/shop-category-sections/categories?&id=" + idChild,
                listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new ObjectChildrenParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class ObjectChildrenParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseChildren(node);
        }

        protected Session parseChildren(JsonNode node) {
            ApiHelper.session = new Session();

            // Non-200 responses produce a Session with the status code and no children list.
            if (statusCode == 200) {
                ArrayList<ObjectChild> children = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonChild = it.next();

                    // Each element must contain id and title, possibly nested; if either is
                    // missing, findValue returns null and asText throws.
                    String id = jsonChild.findValue("id").asText();
                    String title = jsonChild.findValue("title").asText();
                    ObjectChild child = new ObjectChild(id, title);
                    children.add(child);
                }
                ApiHelper.session.setObjectChildren(children);
            }

            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }

}
