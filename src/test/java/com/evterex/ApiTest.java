package com.evterex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evterex.rest.api.ApiHelper;
import com.evterex.stub.api.ApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: a fresh API stand-in on a free loopback port for each test, and the app
 * pointed at it through the evterex.api setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {

    protected ApiStub api;

    @Before
    public void startApi() throws ReflectiveOperationException {
        // Robolectric keeps static fields from one test to the next: the app starts afresh.
        reset(SessionManager.class, "instance");
        reset(ApiHelper.class, "requestQueue");
        reset(ApiHelper.class, "session");
        reset(ApiHelper.class, "errorMessage");
        api = ApiStub.start(0);
        System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private static void reset(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive from its threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
