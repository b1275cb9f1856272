/*
 * Calls private methods of the request layer through reflection to check three rules. The first is
 * how OkHttpStack rewrites a URL when the evterex.api system property is set. The second is how
 * BaseRequest turns an error body into the shared ApiHelper.errorMessage. The third is that
 * GetCommentsSaleRequest builds a separate Session for every response, even when several threads
 * parse at the same time.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Header;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.rest.GetCommentsSaleRequest;
import com.evterex.rest.ResetPasswordRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules that every request rests on: where OkHttpStack sends it, how error bodies are read, and
 * that each answer reaches its own listener.
 */
public class RestApiTest extends ApiTest {

    @Test
    public void okHttpStackSendsToTheSettingKeepingPathAndQuery() throws Exception {
        Method target = Class.forName("com.evterex.rest.api.OkHttpStack").getDeclaredMethod("targetUrl", String.class);
        target.setAccessible(true);
        String url = "https://api.example/api/web/v1/shops/search?title=milk&page=2";

        assertEquals("http://127.0.0.1:" + api.port() + "/api/web/v1/shops/search?title=milk&page=2",
                target.invoke(null, url));
        // Without the property the URL passes through exactly as given.
        System.clearProperty("evterex.api");
        assertEquals(url, target.invoke(null, url));
    }

    @Test
    public void errorBodiesGiveTheFieldListFor422AndTheMessageOtherwise() throws Exception {
        // The request only has to exist. parseNetworkError writes its result into the static
        // ApiHelper.errorMessage, so each call below replaces what the previous call left there.
        BaseRequest<?> request = new ResetPasswordRequest(null, null, null);
        Method parse = BaseRequest.class.getDeclaredMethod("parseNetworkError", VolleyError.class);
        parse.setAccessible(true);

        // A 422 body is an array of field errors. The message of each entry is kept, in order, and
        // the single message stays null.
        parse.invoke(request, error(422, "[{\"field\":\"email\",\"message\":\"Email is invalid.\"},"
                + "{\"field\":\"phone\",\"message\":\"Phone is taken.\"}]"));
        assertEquals(Arrays.asList("Email is invalid.", "Phone is taken."), ApiHelper.errorMessage.getErrors());
        assertNull(ApiHelper.errorMessage.getMessage());

        // Other statuses read the object's message field and clear the list. A 500 body without a
        // message field leaves the message null.
        parse.invoke(request, error(401, "{\"name\":\"Unauthorized\",\"message\":\"Bad token.\",\"status\":401}"));
        assertEquals("Bad token.", ApiHelper.errorMessage.getMessage());
        assertNull(ApiHelper.errorMessage.getErrors());

        parse.invoke(request, error(500, "{\"name\":\"Internal Server Error\",\"status\":500}"));
        assertNull(ApiHelper.errorMessage.getMessage());
    }

    @Test
    public void requestsParsedAtOnceEachGetTheirOwnSession() throws Exception {
        // Four threads parse 3000 responses each, every thread with its own review text. If parses
        // shared one Session, a thread would sooner or later read another thread's text in the
        // first comment.
        Method parse = GetCommentsSaleRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        AtomicReference<String> wrong = new AtomicReference<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String text = "review " + t;
            byte[] body = ("[{\"user_id\":1,\"campaign_id\":2,\"description\":\"" + text + "\",\"answer\":\"\","
                    + "\"rating\":5,\"review_date\":1,\"answer_date\":1,\"author_username\":\"a\","
                    + "\"owner_username\":\"b\",\"owner_id\":3}]").getBytes(StandardCharsets.UTF_8);
            threads[t] = new Thread(() -> {
                // The loop stops early once any thread has recorded a problem, so the first
                // failure is the one left in wrong.
                for (int i = 0; i < 3000 && wrong.get() == null; i++) {
                    try {
                        Response<?> response = (Response<?>) parse.invoke(new GetCommentsSaleRequest("t", "2", null, null),
                                new NetworkResponse(200, body, false, 0, new ArrayList<Header>()));
                        Session session = (Session) response.result;
                        // The parsed result is a Session whose first comment must carry this
                        // thread's own text.
                        if (session.getCommentSales() == null || !text.equals(session.getCommentSales().get(0).getUserText())) {
                            wrong.set(text + " got another session");
                        }
                    } catch (ReflectiveOperationException e) {
                        wrong.set(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // Every thread is joined before the check, so all iterations have finished or stopped
            // by then.
            thread.join();
        }
        assertNull(wrong.get());
    }

    private static VolleyError error(int status, String body) {
        // Builds a Volley error whose NetworkResponse has the given status and UTF-8 body, with no
        // headers, notModified false and zero network time.
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<Header>()));
    }
}
