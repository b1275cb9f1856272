/*
 * Tests the visit history. Each test seeds api.db.history with visits of user 1, each with a type,
 * an object id and a Unix time in seconds. openHistory then signs in, taps the drawer row and
 * waits for the expected number of rows in the sticky-header list. texts walks the view tree depth
 * first and collects every shown, non-empty text, which yields rows and their day headers in
 * screen order. open taps a row, captures the arguments of the detail screen it brings up and goes
 * back, so that several rows can be checked in one test.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evterex.fragments.HistoryFragment;
import com.evterex.fragments.ProductDetailFragment;
import com.evterex.fragments.SaleDetailFragment;
import com.evterex.fragments.StoreDetailFragment;
import com.evterex.stub.api.Db;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The history of visited stores, products and sales (drawer, HistoryFragment). */
public class HistoryTest extends ApiTest {

    private StartScreenActivity activity;

    /**
     * The tall-screen qualifier gives room for all four rows, since the list only has child views
     * for rows that fit on screen.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void visitsAreListedUnderDayHeadersAndARowOpensItsDetailByType() {
        // Times are in seconds, as visits are stored. The oldest visit is five days back, the next
        // one day back, and the last two fall within the past minute.
        long now = System.currentTimeMillis() / 1000;
        visit("shop", 1, now - 5 * 86400);
        visit("marketing_campaign", 1, now - 86400);
        visit("shop", 3, now - 60);
        visit("shop_item", 12, now - 30);
        StickyListHeadersListView list = openHistory(4);
        // The filter below drops hh:mm times, which depend on the clock. The remaining texts run
        // newest first.
        List<String> shown = texts(list.getWrappedList());
        // A day older than yesterday is headed by its date as day.month.year, so the expected
        // header is formatted from the same time.
        String older = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date((now - 5 * 86400) * 1000));
        // Each row shows its texts, then the header of its day when it is the first of that day.
        assertEquals(List.of("Smartphone X10", "TechPoint", "Today", "Lily Beauty Studio", "Pushkin St 20, Kazan",
                "Milk week: -20% on dairy", "Fresh Market", "Yesterday", "Fresh Market", "Bauman St 12, Kazan", older),
                shown.stream().filter(s -> !s.matches("\\d\\d:\\d\\d")).collect(Collectors.toList()));

        // Positions count only visits, not headers. Row 0 is product 12, row 1 is shop 3 and row 2
        // is sale 1, and each id reaches the detail as a string under its own key.
        assertEquals("12", open(list, 0, ProductDetailFragment.class).getString("product_id"));
        assertEquals("3", open(list, 1, StoreDetailFragment.class).getString("shop_id"));
        assertEquals("1", open(list, 2, SaleDetailFragment.class).getString("id"));
    }

    @Test
    public void anEmptyHistorySaysSo() {
        // With rows 0, openHistory does not wait for the list, so the empty text is waited for
        // here instead.
        StickyListHeadersListView list = openHistory(0);
        waitFor(() -> top().getView().findViewById(R.id.textEmptyHistory).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top().getView().findViewById(R.id.progressBarHistory).getVisibility());
        // An empty history never gets an adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void aSessionTheApiNoLongerKnowsIsTold() {
        signIn();
        // Changing the stored token after signIn leaves the app holding a token that the stub API
        // no longer knows.
        api.db.accounts.get(0).token = "replaced";
        activity = startApp();
        activity.findViewById(R.id.buyerHistory).performClick();
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, top().getView().findViewById(R.id.progressBarHistory).getVisibility());
    }

    /** Taps the row and returns the arguments of the detail screen it opened, back on the history afterwards. */
    private Bundle open(StickyListHeadersListView list, int position, Class<? extends Fragment> detail) {
        ListView inner = list.getWrappedList();
        // performItemClick goes through the list's item click listener, with the row's view,
        // position and id.
        inner.performItemClick(inner.getChildAt(position), position, inner.getItemIdAtPosition(position));
        waitFor(() -> detail.isInstance(top()));
        Bundle args = top().getArguments();
        // Going back returns to the history, which the next call to open relies on.
        activity.onBackPressed();
        waitFor(() -> top() instanceof HistoryFragment);
        return args;
    }

    private StickyListHeadersListView openHistory(int rows) {
        signIn();
        activity = startApp();
        activity.findViewById(R.id.buyerHistory).performClick();
        waitFor(() -> top() instanceof HistoryFragment && top().getView() != null);
        StickyListHeadersListView list = top().getView().findViewById(R.id.historyList);
        // rows == 0 passes at once, because an empty history never sets an adapter to wait for.
        waitFor(() -> rows == 0 || (list.getAdapter() != null && list.getWrappedList().getChildCount() == rows));
        return list;
    }

    private void visit(String type, int id, long time) {
        Db.Visit v = new Db.Visit();
        v.userId = 1;
        v.type = type;
        v.id = id;
        v.time = time;
        api.db.history.add(v);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // isShown drops views hidden either directly or through a parent, and empty texts are
        // skipped.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children follow their parent in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
