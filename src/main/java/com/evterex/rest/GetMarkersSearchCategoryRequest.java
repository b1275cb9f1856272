/*
 * Searches item categories by title for the map: a Volley GET carries the token and search text in
 * the query, and the JSON reply becomes a Session stored in the static ApiHelper.session.
 * httpStatusCode is set from the response before the inner MarkersParser runs, and the parser uses
 * it to decide whether to fill marker lists. Root elements with marker_type "single" become
 * MarkerShop objects, all others ClusterShop objects. Parsing and the read of ApiHelper.session
 * for the listener share one ApiHelper.class lock.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetMarkersSearchCategoryRequest extends BaseRequest<Session> {

    private int httpStatusCode;

    public GetMarkersSearchCategoryRequest(
            String accessToken,
            String textSearch,
            Map<String, String> params,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {
                // textSearch is concatenated unencoded, so callers must URL-encode it; a raw "tea
                // & coffee" would cut the title at "tea " and add a stray parameter.
                super(Request.Method.GET,
                        "https://shopmap.example/api/web/v1/item-categories/search-map?access-token=" + accessToken + "&title=" + textSearch,
                        params, listener, errorListener
                );
                setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The constructor's params are sent as the HTTP headers of the GET, not as query
        // parameters.
        return this.params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        // Called on a Volley worker thread; the body is decoded with the platform default charset
        // only for this log line, while parsing reads the raw bytes.
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        httpStatusCode = response.statusCode;
        synchronized (ApiHelper.class) {
            new MarkersParser().parse(response.data);
            // The listener gets ApiHelper.session, not the parser's return value, which is always
            // null.
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class MarkersParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode rootNode) {
            // Replacing the Session on each response means no markers from an earlier request
            // survive into this one.
            ApiHelper.session = new Session();
            if (httpStatusCode == 200) {

                ArrayList<MarkerShop> listMarkerShop = new ArrayList<MarkerShop>();
                ArrayList<ClusterShop> listClusterShops = new ArrayList<ClusterShop>();
                // An array root yields its items in order, an object root its field values, and a
                // scalar root nothing, which leaves both lists empty.
                Iterator<JsonNode> ite = rootNode.elements();
                MarkerShop markerShop;
                ClusterShop clusterShop;
                while (ite.hasNext()) {
                    JsonNode markerShopNode = ite.next();
                    String markerType = markerShopNode.findValue("marker_type").asText();
                    // Case-sensitive: "Single", an empty string or the text "null" from a JSON
                    // null all fall to the cluster branch.
                    if (markerType.equals("single")) {
                        String shopId = markerShopNode.findValue("shop_id").asText();
                        String shopTitle = markerShopNode.findValue("shop_title").asText();
                        String shopAddress = markerShopNode.findValue("shop_address").asText();
                        // asDouble also converts numeric text, so "55.75" gives 55.75, while text
                        // such as "n/a" gives 0.0.
                        double latitude = markerShopNode.findValue("lat").asDouble();
                        double longitude = markerShopNode.findValue("lng").asDouble();
                        String savedItemCount = markerShopNode.findValue("saved_item_count").asText();
                        String distance = markerShopNode.findValue("distance").asText();
                        String marker_type = markerShopNode.findValue("marker_type").asText();
                        String sectionId = markerShopNode.findValue("section_id").asText();
                        String integrated1c = markerShopNode.findValue("integrated_1c").asText();
                        String isOpen = markerShopNode.findValue("is_open").asText();

                        markerShop = new MarkerShop(shopId, shopTitle, shopAddress, latitude, longitude,
                                savedItemCount, distance, marker_type, sectionId, integrated1c, isOpen);

                        listMarkerShop.add(markerShop);
                    } else
                    {
                        // any other marker type is a cluster of several shops
                        double latitude = markerShopNode.findValue("lat").asDouble();
                        double longitude = markerShopNode.findValue("lng").asDouble();
                        String shop_count = markerShopNode.findValue("shop_count").asText();
                        String marker_type = markerShopNode.findValue("marker_type").asText();

                        clusterShop = new ClusterShop(latitude, longitude, shop_count, marker_type);

                        listClusterShops.add(clusterShop);
                    }
                }
                ApiHelper.session.setMarkerShops(listMarkerShop);
                ApiHelper.session.setClusterShops(listClusterShops);
            }
            // Recorded for every status, so a non-200 reply still reports its code through the
            // Session.
            ApiHelper.session.setStatusCode(httpStatusCode);
            return null;
        }
    }
}
