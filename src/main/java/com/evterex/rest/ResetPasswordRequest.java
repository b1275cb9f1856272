/*
 * Asks the server to start a password reset by POSTing the given params. Under the ApiHelper class
 * lock, the text of the reply root is stored in a new shared Session before that Session is passed
 * to the listener. The status code is logged but not stored.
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

public class ResetPasswordRequest extends BaseRequest<Session> {

	public ResetPasswordRequest(Map<String, String> params, Response.Listener<Session> listener,
								Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.example/api/web/v1/user/request-password-reset", params, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		
		synchronized (ApiHelper.class) {
			new ResetPasswordParser().parse(response.data);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	class ResetPasswordParser extends Parser {
		
		@Override
		protected Object parseNode(JsonNode node) {
			return parseResetResult(node);
		}

		/**
		 * asText on the root yields a scalar reply as text, such as "true" for a JSON true. For an
		 * object or array root, Jackson returns an empty string, so that is what gets stored.
		 */
		protected Session parseResetResult(JsonNode node) {
			ApiHelper.session = new Session();

			String resetPasswordResult = node.asText();
			Logs.debug("reset_password " + resetPasswordResult);
			
			ApiHelper.session.setResetPassword(resetPasswordResult);
			return null;
		}
		
	}
}
