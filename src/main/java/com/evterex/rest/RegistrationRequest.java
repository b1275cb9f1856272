/*
 * Signs a user up by POSTing the given params, then parses the reply the same way as login. Under
 * the ApiHelper class lock, a new shared Session gets the auth_key as token and the barcode, and
 * that Session goes to the listener. The status code is logged but neither checked nor stored.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class RegistrationRequest extends BaseRequest<Session> {

	public RegistrationRequest(Map<String, String> params, Response.Listener<Session> listener,
							   Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.example/api/web/v1/user/signup", params, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response Код ответа " + response.statusCode);
		
		synchronized (ApiHelper.class) {
			new TokenParser().parse(response.data);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	class TokenParser extends Parser {
		
		@Override
		protected Object parseNode(JsonNode node) {
			return parseToken(node);
		}

		/**
		 * Replaces ApiHelper.session. findValue looks through nested objects, so the keys may sit
		 * inside a wrapper object. Returns null because the Session is read from ApiHelper.
		 */
		protected Session parseToken(JsonNode jsonNode) {
			ApiHelper.session = new Session();

			String accessToken = jsonNode.findValue("auth_key").asText();
			String barcode = jsonNode.findValue("barcode").asText();

			Logs.debug("token received");

            ApiHelper.session.setBarcode(barcode);
			ApiHelper.session.setToken(accessToken);
			return null;
		}
		
	}
}
