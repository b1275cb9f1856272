/*
 * Logs a user in with a GET request whose credentials travel only in an HTTP Basic Authorization
 * header built from loginParams. Under the ApiHelper class lock, the reply is parsed into a fresh
 * shared Session holding the auth key as token and the barcode, and that Session is passed to the
 * listener. No status check is made before parsing.
 */
package com.evterex.rest;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends BaseRequest<Session> {

	/**
	 * Holds the email and password entries. It is never null, because a null argument is replaced
	 * by an empty map.
	 */
	protected final Map<String, String> loginParams;

	public LoginRequest(Map<String, String> loginParams,
						Response.Listener<Session> listener,
						Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.example/api/web/v1/user/login", listener, errorListener);

		this.loginParams = loginParams == null ? new HashMap<String, String>() : loginParams;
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

	// Credentials are sent as HTTP Basic authorization
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headerMap = new HashMap<String, String>();
		String credentials = loginParams.get("email")+ ":" + loginParams.get("password");
		// NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the header
		// value.
		String encodedCredentials = Base64.encodeToString(credentials.getBytes(),
				Base64.NO_WRAP);
		headerMap.put("Authorization", "Basic " + encodedCredentials);
		return headerMap;
	}

	class TokenParser extends Parser {

		@Override
		protected Object parseNode(JsonNode node) {
			return parseToken(node);
		}

		/**
		 * Replaces ApiHelper.session and stores the server's auth_key as the token. Both keys may
		 * sit anywhere in the reply tree, since findValue searches nested objects.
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
