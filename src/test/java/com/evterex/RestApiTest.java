package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Header;
import com.android.volley.VolleyError;
import com.evterex.rest.ResetPasswordRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules that every request rests on: where OkHttpStack sends it, and how error bodies are read. */
public class RestApiTest extends ApiTest {

    @Test
    public void okHttpStackSendsToTheSettingKeepingPathAndQuery() throws Exception {
        Method target = Class.forName("com.evterex.rest.api.OkHttpStack").getDeclaredMethod("targetUrl", String.class);
        target.setAccessible(true);
        String url = "https://api.example/api/web/v1/shops/search?title=milk&page=2";

        assertEquals("http://127.0.0.1:" + api.port() + "/api/web/v1/shops/search?title=milk&page=2",
                target.invoke(null, url));
        System.clearProperty("evterex.api");
        assertEquals(url, target.invoke(null, url));
    }

    @Test
    public void errorBodiesGiveTheFieldListFor422AndTheMessageOtherwise() throws Exception {
        BaseRequest<?> request = new ResetPasswordRequest(null, null, null);
        Method parse = BaseRequest.class.getDeclaredMethod("parseNetworkError", VolleyError.class);
        parse.setAccessible(true);

        parse.invoke(request, error(422, "[{\"field\":\"email\",\"message\":\"Email is invalid.\"},"
                + "{\"field\":\"phone\",\"message\":\"Phone is taken.\"}]"));
        assertEquals(Arrays.asList("Email is invalid.", "Phone is taken."), ApiHelper.errorMessage.getErrors());
        assertNull(ApiHelper.errorMessage.getMessage());

        parse.invoke(request, error(401, "{\"name\":\"Unauthorized\",\"message\":\"Bad token.\",\"status\":401}"));
        assertEquals("Bad token.", ApiHelper.errorMessage.getMessage());
        assertNull(ApiHelper.errorMessage.getErrors());
    }

    private static VolleyError error(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<Header>()));
    }
}
