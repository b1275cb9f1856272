/*
 * Fetches shop markers for a map search and splits the JSON array in the reply into single-shop
 * markers and cluster markers, each kept in its own list on a new ApiHelper.session.
 * parseNetworkResponse saves the status code, then the inner parser, under a lock on
 * ApiHelper.class, reads marker_type of each element to choose which object to build. The session
 * left in the shared field is returned to the listener.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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

//--------------------- Получение списка магазинов на карте ---------------------

/**
 * метки магазинов и объединений меток
 */

public class GetMarkersObjectChildrenRequest extends BaseRequest<Session> {
    /**
     * Status of the reply; the parser builds both lists only when it is 200.
     */
    private int statusCode;

    public GetMarkersObjectChildrenRequest(String sectionsParam,
                                           Map<String, String> params,
                                           Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {

        // sectionsParam follows the '?' directly and no access token is added; for example
        // "sections[]=3" gives search-map?sections[]=3.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/search-map?"+sectionsParam, params, responseListener, errorListener);
        // Turns off Volley's response cache so markers always come from the server.
        setShouldCache(false);
    }


    /**
     * The params map given to the constructor is sent as this request's HTTP headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return params;
    }


    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        // Stored before parsing because parseSession checks it.
        statusCode = response.statusCode;
        // Replacing ApiHelper.session and returning it share the ApiHelper.class lock, so another
        // reply cannot swap the session in between.
        synchronized (ApiHelper.class) {
            new MarkersParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class MarkersParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        /**
         * Returns null; both marker lists reach the caller through ApiHelper.session.
         */
        protected Session parseSession(JsonNode jsonNode) {
            ApiHelper.session = new Session();
            if (statusCode == 200) {
                ArrayList<MarkerShop> allMarkerShops = new ArrayList<>();
                ArrayList<ClusterShop> allClusterShops = new ArrayList<>();
                String shopId = "";
                String shopTitle = "";
                String shopAddress = "";
                double lat = 0.0;
                double lng = 0.0;

                // Starting values are overwritten before each use; a cluster element reads only
                // its own four keys, so no single-marker value leaks into a ClusterShop.
                String savedItemCount = "1";
                String distance = "0.0";
                String markerType = "";
                String sectionId = "";
                String integrated_1c = "0";
                String isOpen = "";
                String shopCount = "";

                MarkerShop markerShop;
                ClusterShop clusterShop;

                // The root is expected to be an array of marker elements.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();
                    // Read first because it decides which keys the element must carry.
                    markerType = jsonStore.findValue("marker_type").asText();

                    // Exact, case-sensitive match; every other marker_type value is built as a
                    // cluster.
                    if (markerType.equals("single")) {
                        shopId = jsonStore.findValue("shop_id").asText();
                        shopTitle = jsonStore.findValue("shop_title").asText();
                        shopAddress = jsonStore.findValue("shop_address").asText();
                        lat = jsonStore.findValue("lat").asDouble();
                        lng = jsonStore.findValue("lng").asDouble();

                        savedItemCount = jsonStore.findValue("saved_item_count").asText();
                        distance = jsonStore.findValue("distance").asText();
                        // Re-reads the same key, so markerType keeps the value that chose this
                        // branch.
                        markerType = jsonStore.findValue("marker_type").asText();
                        sectionId = jsonStore.findValue("section_id").asText();
                        integrated_1c = jsonStore.findValue("integrated_1c").asText();
                        isOpen = jsonStore.findValue("is_open").asText();

                        markerShop = new MarkerShop(shopId, shopTitle, shopAddress, lat, lng, savedItemCount, distance, markerType, sectionId, integrated_1c, isOpen);
                        allMarkerShops.add(markerShop);

                    } else {
                        // Cluster elements need only lat, lng, shop_count and marker_type;
                        // asDouble gives 0.0 for non-numeric coordinates.
                        lat = jsonStore.findValue("lat").asDouble();
                        lng = jsonStore.findValue("lng").asDouble();
                        shopCount = jsonStore.findValue("shop_count").asText();
                        markerType = jsonStore.findValue("marker_type").asText();

                        clusterShop = new ClusterShop(lat,lng,shopCount,markerType);
                        allClusterShops.add(clusterShop);

                    }
                }

                // Both lists are set even when empty; a reply with only single markers leaves an
                // empty cluster list.
                ApiHelper.session.setMarkerShops(allMarkerShops);
                ApiHelper.session.setClusterShops(allClusterShops);
            }
            // Recorded for every status, so a non-200 reply gives a session with just the status
            // code.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
