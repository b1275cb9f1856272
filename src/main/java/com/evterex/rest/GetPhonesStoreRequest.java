/*
 * Fetches a shop's phone list and maps each array element to a PhoneStore id/title pair kept in a
 * fresh shared Session. statusCode is set before the ApiHelper.class lock is taken and the parser
 * runs, since the parser builds the list only for a 200. The Session the parser leaves in
 * ApiHelper.session is returned to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.PhoneStore;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetPhonesStoreRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetPhonesStoreRequest(String token, String idShop, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/shops/phones?access-token=" + token + "&id=" + idShop, listener, errorListener);

        // Caching follows the inherited shouldCache field rather than being switched off.
        setShouldCache(shouldCache);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new PhoneStoreParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class PhoneStoreParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parsePhones(node);
        }

        protected Session parsePhones(JsonNode node) {
            ApiHelper.session = new Session();

            // Other statuses leave the Session with only the status code.
            if (statusCode == 200) {
                ArrayList<PhoneStore> phones = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonPhone = it.next();

                    // id and title are found at any depth in each element; a missing one makes
                    // findValue return null and asText throw.
                    String id = jsonPhone.findValue("id").asText();
                    String title = jsonPhone.findValue("title").asText();
                    PhoneStore phone = new PhoneStore(id, title);
                    phones.add(phone);
                }
                ApiHelper.session.setPhoneStores(phones);
            }
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
