/*
 * Gives each Robolectric test a clean app and its own running ApiStub. @Before clears the app's
 * static singletons by reflection, empties the bus's subscriber maps, starts the server and
 * publishes its address. @After cancels pending Volley requests before stopping the server.
 * Subclasses reach a starting state with startApp and signIn, and use waitFor to let asynchronous
 * answers land under the lock that guards the server's data.
 */
package com.evterex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.evterex.fragments.BaseFragment;
import com.evterex.rest.api.ApiHelper;
import com.evterex.stub.api.ApiStub;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: a fresh API stand-in on a free loopback port for each test, and the app
 * pointed at it through the evterex.api setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {

    protected ApiStub api;

    /** The stand-in's data, which it changes on its own threads while holding it. */
    private static Object data = new Object();

    @Before
    public void startApi() throws ReflectiveOperationException {
        // Robolectric keeps static fields from one test to the next: the app starts afresh.
        reset(SessionManager.class, "instance");
        reset(ApiHelper.class, "requestQueue");
        reset(ApiHelper.class, "session");
        reset(ApiHelper.class, "errorMessage");
        reset(ParentActivity.class, "errorDialog");
        reset(BaseFragment.class, "errorDialog");
        reset(ReceiveLocation.class, "dialog");
        // Fragments of earlier tests, never destroyed, stay subscribed to the app's bus.
        for (String subscribers : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(subscribers);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusHelper.bus)).clear();
        }
        api = ApiStub.start(0);
        // waitFor locks this object, so it must be the very db the server locks while it writes.
        data = api.db;
        // Set again in every @Before, so a test that points the app elsewhere affects no later
        // test.
        System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());
    }

    @After
    public void stopApi() throws ReflectiveOperationException {
        // Requests still on their way would answer into the next test: they are dropped.
        Field queue = ApiHelper.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // The queue is null when this test made no request, because @Before cleared the field.
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
        }
        api.stop();
    }

    private static void reset(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // The null target requires a static field.
        f.set(null, null);
    }

    /** Starts the app as the launcher does: the home screen, the help overlay already seen. */
    protected StartScreenActivity startApp() {
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        SessionManager.setHomeHelp(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, launcher).setup().get();
        // One 50 ms slice lets the work the activity posted while starting run before the caller
        // touches its views.
        waitFor(() -> true);
        return activity;
    }

    /** Signs the seeded user in, as LoginActivity does with the API's answer. */
    protected void signIn() {
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        // Only the session is written and no request reaches the API, so a test can start signed
        // in without LoginActivity.
        SessionManager.login(api.db.accounts.get(0).token);
        SessionManager.setDiscountMyId(api.db.accounts.get(0).barcode);
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until the condition holds, as Volley's
     * answers arrive from its threads and posted work comes due.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 30 s limit is wall-clock time, while each idleFor moves only Robolectric's own
        // clock.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            synchronized (data) {
                // The condition is checked after idling, so waitFor(() -> true) runs exactly one
                // slice and serves as a short idle.
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 30 s");
            }
            try {
                // The real sleep gives Volley's and the server's threads time to answer before the
                // next slice.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
