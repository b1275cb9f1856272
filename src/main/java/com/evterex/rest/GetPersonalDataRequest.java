/*
 * Reads the user's profile object and stores it as PersonalData in a fresh shared Session, which
 * the listener receives after parsing under the ApiHelper.class lock. Unlike the other requests
 * here, it keeps no status code: the body is parsed whatever the HTTP status, and the Session gets
 * no status code set.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.PersonalData;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

public class GetPersonalDataRequest extends BaseRequest<Session> {

    public GetPersonalDataRequest(String token, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/profile/view?access-token=" + token, listener, errorListener);

        // Passes back the inherited shouldCache value instead of a fixed false, so caching follows
        // whatever BaseRequest holds.
        setShouldCache(shouldCache);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            new PersonalDataParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class PersonalDataParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parsePersonalData(node);
        }

        protected Session parsePersonalData(JsonNode node) {
            ApiHelper.session = new Session();

            // All nine keys must be present; findValue returns null for a missing one, and the
            // following asText or asInt call throws.
            String full_name = node.findValue("full_name").asText();
            String phone = node.findValue("phone").asText();
            String birthday = node.findValue("birthday").asText();
            String address = node.findValue("address").asText();
            String email = node.findValue("email").asText();
            // asInt yields 0 when the value can't be read as a number, so each of the four flags
            // falls back to 0.
            int gender = node.findValue("gender").asInt();
            int married = node.findValue("married").asInt();
            int has_car = node.findValue("has_car").asInt();
            int has_children = node.findValue("has_children").asInt();

            // address is passed before birthday, the reverse of the order in which they are read.
            PersonalData personalData = new PersonalData(full_name, phone, address, birthday,
                    gender, married, has_car, has_children, email);

            ApiHelper.session.setPersonalData(personalData);

            return null;
        }
    }

}
