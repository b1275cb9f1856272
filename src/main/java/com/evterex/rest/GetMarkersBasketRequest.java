/*
 * Fetches shop markers from the saved-items map endpoint and turns each element of the JSON array
 * in the reply into a MarkerShop held on a new ApiHelper.session. parseNetworkResponse saves the
 * status code, then the inner parser, under a lock on ApiHelper.class, builds the list only for
 * status 200 and always records the status. The session left in the shared field is returned to
 * the listener.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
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
//метки ШОПОВ, в которых лежит товар. Таким запросом помечаются все места, где лежит эти товар

/**
 * метки маркеры с информация о магазине
 */

public class GetMarkersBasketRequest extends BaseRequest<Session> {
    /**
     * Status of the reply; set before parsing so the parser can check it.
     */
    private int statusCode;

    public GetMarkersBasketRequest(String accessToken, Map<String, String> params, Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {

        // Only the access token goes into the URL.
        super(Method.GET, "https://shop-service.example/api/web/v1/profile/saved-items-map?access-token=" +
                accessToken, params, responseListener, errorListener);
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
        // Must be stored before the parse call since parseSession only builds markers when this is
        // 200.
        statusCode = response.statusCode;
        // Replacing ApiHelper.session and reading it back share one lock on ApiHelper.class, so a
        // parallel reply cannot replace the session in between.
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
         * Returns null; the markers reach the caller through ApiHelper.session.
         */
        protected Session parseSession(JsonNode jsonNode) {
            ApiHelper.session = new Session();
            if (statusCode == 200) {
                ArrayList<MarkerShop> allMarkerShops = new ArrayList<>();
                String shopId = "";
                String shopTitle = "";
                String shopAddress = "";
                double lat = 0.0;
                double lng = 0.0;

                // These starting values are overwritten for every element before use, so they
                // never reach a MarkerShop.
                String savedItemCount = "1";
                String distance = "0.0";
                String sectionId = "";
                String isOpen = "";

                MarkerShop markerShop;

                // The root is expected to be an array; each element must carry all nine keys, and
                // findValue also searches nested objects.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();

                    shopId = jsonStore.findValue("shop_id").asText();
                    shopTitle = jsonStore.findValue("shop_title").asText();
                    shopAddress = jsonStore.findValue("shop_address").asText();
                    // asDouble gives 0.0 when the value is not numeric.
                    lat = jsonStore.findValue("lat").asDouble();
                    lng = jsonStore.findValue("lng").asDouble();

                    savedItemCount = jsonStore.findValue("saved_item_count").asText();
                    distance = jsonStore.findValue("distance").asText();
                    sectionId = jsonStore.findValue("section_id").asText();
                    isOpen = jsonStore.findValue("is_open").asText();

                    // Marker type and integrated_1c are passed as empty strings because this reply
                    // does not supply them.
                    markerShop = new MarkerShop(shopId, shopTitle, shopAddress, lat, lng, savedItemCount, distance, "", sectionId, "", isOpen);
                    allMarkerShops.add(markerShop);
                }

                // Only set for status 200; otherwise the new session holds just the status code.
                ApiHelper.session.setMarkerShops(allMarkerShops);
            }
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
