/*
 * Covers the basket screen and the three delivery screens that follow it: the check screen, the
 * order screen and the confirm screen. Each test first adds entries to api.db.basket with save,
 * and the app then loads them. Rows are driven by synthetic touch events sent to the
 * StickyListHeadersListView's inner ListView. toOrder and toConfirm walk the whole flow from home,
 * checking running sums computed from the same basket prices the API holds. The tests then assert
 * on the orders and basket the API ends up with, as well as on the list, the snackbar and the
 * toasts.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evterex.fragments.BasketFragment;
import com.evterex.stub.api.Db;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** The basket (BasketFragment) and the delivery order made from it (DeliverCheck, Order, Confirm). */
public class BasketTest extends ApiTest {

    /**
     * Set by openBasket or by the test itself; top() with no argument reads this activity's
     * container.
     */
    private StartScreenActivity activity;

    /**
     * The tall screen lets all five rows be laid out at once, which basketList needs because it
     * counts the list's children.
     */
    @Test
    @Config(qualifiers = "h900dp")
    public void basketListsItemsOnceUnderEachShopAndATapTogglesChecked() {
        // Four entries are added to the seeded one in mixed shop order, yet the list still gives
        // each shop a single header with its items beneath it.
        save("marketing_campaign", 2, 2, "");
        save("shop_item", 1, 4, "");
        save("shop_item", 2, 6, "");
        save("marketing_campaign", 3, 4, "");
        StickyListHeadersListView list = openBasket(5);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each child is a WrapperView that holds a row and, for a shop's first row, its
            // header.
            WrapperView wrapper = (WrapperView) list.getWrappedList().getChildAt(i);
            if (wrapper.hasHeader()) shown.add(texts(wrapper.getHeader()).toString());
            shown.add(texts(wrapper.getItem()).toString());
        }
        assertEquals(String.join("\n", "[Fresh Market]", "[Rye bread /pcs, 45 UAH]", "[Orange juice 1 l /pcs, 120 UAH]",
                "[Corner Bakery Cafe]", "[Coffee and croissant, 199 UAH]", "[Croissant /pcs, 85 UAH]",
                "[Lily Beauty Studio]", "[Second haircut half price, 600 UAH]"), String.join("\n", shown));

        // A plain tap on the first row, the seeded rye bread, checks it on the API and shows its
        // delete mark, and a second tap clears both.
        touch(list, 0, 0, 0);
        waitFor(() -> "1".equals(api.db.basket.get(0).checked));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.deleteObjectBasket).getVisibility());
        touch(list, 0, 0, 0);
        waitFor(() -> "".equals(api.db.basket.get(0).checked));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.deleteObjectBasket).getVisibility());
    }

    @Test
    public void swipeRemovesAnItemAndTheDeleteIsSentOnlyWhenNotUndone() {
        save("marketing_campaign", 2, 2, "");
        StickyListHeadersListView list = openBasket(2);

        // A 150 px slide swipes the row out; it leaves the list at once while the snackbar offers
        // undo.
        touch(list, 0, 150, 0);
        View undo = snackbarAction();
        assertEquals(1, list.getAdapter().getCount());
        undo.performClick();
        waitFor(() -> list.getAdapter().getCount() == 2 && snackbarAction(top()) == null);

        // This swipe is not undone. The delete reaches the API only after the snackbar runs out,
        // which the 50 ms slices of waitFor let happen.
        touch(list, 1, -150, 0);
        waitFor(() -> api.db.basket.size() == 1);
        assertEquals(3, api.db.basket.get(0).itemId);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void longPressDeletesTheCheckedItemsAndTheSearchBadgeFollows() {
        // Two entries are checked and one is not, so the long press should remove exactly the two
        // checked ones.
        api.db.basket.get(0).checked = "1";
        save("shop_item", 1, 4, "1");
        save("marketing_campaign", 2, 2, "");
        signIn();
        StartScreenActivity home = startApp();
        ((EditText) home.findViewById(R.id.editTextSearch)).setText("milk");
        home.findViewById(R.id.searchButton).performClick();
        // The basket is opened from SearchActivity, started with home's own intent, because that
        // screen carries the basket badge.
        Intent search = shadowOf(home).getNextStartedActivity();
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        TextView badge = searchActivity.findViewById(R.id.countObjectBasket);
        // The badge reads 3: the seeded entry plus the two added.
        waitFor(() -> "3".contentEquals(badge.getText()));

        searchActivity.findViewById(R.id.basket).performClick();
        waitFor(() -> top(searchActivity) instanceof BasketFragment);
        StickyListHeadersListView list = basketList(top(searchActivity), 3);
        // No sideways move and a 700 ms hold make a long press on the third row.
        touch(list, 2, 0, 700);
        View delete = waitForSnackbarAction(top(searchActivity));
        delete.performClick();
        waitFor(() -> api.db.basket.size() == 1 && "1".contentEquals(badge.getText()));
        assertEquals("marketing_campaign", api.db.basket.get(0).itemType);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyBasketSaysSoAndHasNothingToDeliver() {
        // The basket is cleared before the app loads, so it shows its empty notice.
        api.db.basket.clear();
        signIn();
        activity = startApp();
        activity.findViewById(R.id.imageButtonShoppingList).performClick();
        waitFor(() -> top() instanceof BasketFragment
                && top().getView().findViewById(R.id.listEmpty).getVisibility() == View.VISIBLE);
        top().getView().findViewById(R.id.flagObjects).performClick();
        assertEquals(string(R.string.no_object_deliver), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderIsSentWithTheChosenItemAndSaleQuantitiesAndProfileContacts() {
        // The id is changed before save so that save's campaign(954) lookup finds the price; 954
        // belongs to no shop item.
        api.db.campaign(2).id = 954; // a sale whose id is no shop item's
        save("marketing_campaign", 2, 954, "");
        // The first row's count is 3, so 45 × 3 + 199 for the sale gives the 334.00 sum checked
        // below.
        View confirm = toConfirm("3");
        ((EditText) confirm.findViewById(R.id.notesForDeliver)).setText("Ring twice");
        confirm.findViewById(R.id.buttonConfirm).performClick();

        waitFor(() -> api.db.orders.size() == 1);
        JsonNode order = api.db.orders.get(0).data;
        assertEquals("Ivan Petrov|user@example.com|+7 900 000-00-01|Kazan|Ring twice|334.00",
                String.join("|", order.path("name").asText(), order.path("email").asText(), order.path("phone").asText(),
                        order.path("address").asText(), order.path("notes").asText(), order.path("sum").asText()));
        // The sale goes by its own id with count 1, and only the shop item carries the typed
        // count.
        assertEquals("[{\"id\":\"3\",\"count\":\"3\"},{\"id\":\"954\",\"count\":\"1\"}]", order.path("products").toString());
        waitFor(() -> top() instanceof BasketFragment);
        assertEquals(string(R.string.order_deliver_taken), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFieldsAndRefusedOrdersAreCaught() {
        View confirm = toConfirm("2");
        EditText phone = confirm.findViewById(R.id.phoneForDeliver);
        // Blanks alone count as empty, so the form stops locally with field_empty.
        phone.setText("  ");
        confirm.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(string(R.string.field_empty), ShadowToast.getTextOfLatestToast());

        phone.setText("+7 900 000-00-09");
        ((EditText) confirm.findViewById(R.id.emailForDeliver)).setText("not-an-email");
        confirm.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> "Email is not a valid email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, confirm.findViewById(R.id.progressSendDeliver).getVisibility());
        assertTrue(api.db.orders.isEmpty());
    }

    @Test
    public void aShopHeaderReusedForAShopWithoutDistanceShowsNone() {
        // Location is turned on and a position is set so that basket headers show distances.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        SessionManager.setLatitude(55.8f);
        SessionManager.setLongitude(49.1f);
        save("marketing_campaign", 2, 2, "");
        api.db.shops.remove(api.db.shop(2)); // the shop has left: its basket row comes with no title or distance
        StickyListHeadersListView list = openBasket(2);
        assertTrue(texts(list).toString(), texts(list).stream().anyMatch(t -> t.endsWith(" km")));

        // Swiping out the first row leaves only the sale. The header view reused for it must not
        // keep the other shop's distance.
        touch(list, 0, 150, 0);
        snackbarAction();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("[Coffee and croissant, 199 UAH]", texts(list).toString());
    }

    @Test
    public void twoQuickSwipesRemoveTheTwoSwipedItems() {
        save("marketing_campaign", 2, 2, "");
        save("shop_item", 2, 6, "");
        StickyListHeadersListView list = openBasket(3);
        ShadowChoreographer.setPaused(true); // frames come as the clock goes, so a slide takes its 300 ms
        touch(list, 0, 150, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the first row is still sliding out
        // The second swipe starts while the first row is still sliding out, and both swiped rows
        // must leave.
        touch(list, 1, -150, 0);
        waitFor(() -> list.getAdapter().getCount() == 1 && snackbarAction(top()) != null);
        assertEquals("[Croissant /pcs, 85 UAH, Corner Bakery Cafe]", texts(list).toString());
        waitFor(() -> api.db.basket.size() == 1);
        // Only item 6 remains on the API, so the deletes were sent for the two swiped rows.
        assertEquals(6, api.db.basket.get(0).itemId);
    }

    @Test
    public void aCountLeftWithoutDoneIsKeptForTheOrder() {
        save("marketing_campaign", 2, 2, "");
        View order = toOrder();
        StickyListHeadersListView list = order.findViewById(R.id.listObjectsOrder);
        EditText first = row(list, 0).findViewById(R.id.countProducts);
        // Focus moves to the next row without pressing done, so losing focus alone must apply the
        // count: 45 × 3 + 199 = 334.00.
        first.requestFocus();
        first.setText("3");
        row(list, 1).findViewById(R.id.countProducts).requestFocus();
        waitFor(() -> true);
        assertEquals("334.00 UAH", ((TextView) order.findViewById(R.id.textSum)).getText().toString());

        order.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> top().getView() != null && "Ivan Petrov".equals(
                ((EditText) top().getView().findViewById(R.id.nameForDeliver)).getText().toString()));
        top().getView().findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> api.db.orders.size() == 1);
        assertEquals("3", api.db.orders.get(0).data.path("products").get(0).path("count").asText());
    }

    @Test
    public void theOrderFormStaysUsableWhenLoadingOrSendingFails() {
        View order = toOrder();
        // Changed after the order screen has loaded, so only the later steps fail; ApiTest sets
        // the property again for the next test.
        System.setProperty("evterex.api", "http://127.0.0.1:1"); // nothing listens there
        Dialog before = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.buttonNext).performClick();
        // Waits for a dialog other than any shown before, which appears when the profile fails to
        // load.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        View confirm = top().getView();
        assertEquals(View.GONE, confirm.findViewById(R.id.progressSendDeliver).getVisibility());
        // The form is shown and not covered by the progress, so its fields can be filled by hand.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.layoutDeliverConfirm).getVisibility());

        ((EditText) confirm.findViewById(R.id.nameForDeliver)).setText("Ivan Petrov");
        ((EditText) confirm.findViewById(R.id.phoneForDeliver)).setText("+7 900 000-00-01");
        ((EditText) confirm.findViewById(R.id.addressForDeliver)).setText("Kazan");
        confirm.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> confirm.findViewById(R.id.progressSendDeliver).getVisibility() == View.GONE);
        assertTrue(api.db.orders.isEmpty());
    }

    /** Opens the basket from home and checks every row for delivery, the first (45 UAH) with the count given, up to the confirm screen. */
    private View toConfirm(String count) {
        // The sum of every basket price except the first row's 45. With the seeded 45 row and a
        // 199 sale, others is 199.
        double others = api.db.basket.stream().mapToDouble(b -> Double.parseDouble(b.price)).sum() - 45;
        View order = toOrder();
        EditText countField = order.findViewById(R.id.countProducts);
        // findViewById returns the first row's count field, which starts at 1.
        assertEquals("1", countField.getText().toString());
        countField.setText(count);
        countField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Locale.ROOT keeps a dot as the decimal point. For count 2 and others 199, 90 + 199 gives
        // 289.00 UAH.
        String sum = String.format(Locale.ROOT, "%.2f UAH", 45 * Integer.parseInt(count) + others);
        waitFor(() -> sum.contentEquals(((TextView) order.findViewById(R.id.textSum)).getText()));

        order.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> top().getView() != null && top().getView().findViewById(R.id.nameForDeliver) != null);
        View confirm = top().getView();
        waitFor(() -> "Ivan Petrov".equals(((EditText) confirm.findViewById(R.id.nameForDeliver)).getText().toString()));
        assertEquals("Kazan", ((EditText) confirm.findViewById(R.id.addressForDeliver)).getText().toString());
        return confirm;
    }

    /** Opens the basket from home and checks every row for delivery, up to the order screen. */
    private View toOrder() {
        int rows = api.db.basket.size();
        double others = api.db.basket.stream().mapToDouble(b -> Double.parseDouble(b.price)).sum() - 45;
        StickyListHeadersListView basket = openBasket(rows);
        // The delivery button opens the check screen, where rows start unchecked.
        basket.getRootView().findViewById(R.id.flagObjects).performClick();
        waitFor(() -> top().getView() != null && top().getView().findViewById(R.id.listObjectsCheck) != null);
        View check = top().getView();
        StickyListHeadersListView items = basketList(top(), rows);
        check.findViewById(R.id.buttonNext).performClick();
        assertEquals(string(R.string.no_object_deliver), ShadowToast.getTextOfLatestToast());
        TextView checkedSum = check.findViewById(R.id.textSum);
        // Each tap checks one more row, and waiting for the sum to change makes sure the tap
        // landed before the next one.
        for (int i = 0; i < rows; i++) {
            String before = checkedSum.getText().toString();
            touch(items, i, 0, 0);
            waitFor(() -> !before.contentEquals(checkedSum.getText()));
        }
        // With all rows checked, the total is every price, 45 plus others.
        assertEquals(String.format(Locale.ROOT, "%.2f UAH", 45 + others), checkedSum.getText().toString());

        check.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> top().getView() != null && top().getView().findViewById(R.id.listObjectsOrder) != null);
        View order = top().getView();
        basketList(top(), rows);
        return order;
    }

    private StickyListHeadersListView openBasket(int rows) {
        signIn();
        activity = startApp();
        activity.findViewById(R.id.imageButtonShoppingList).performClick();
        waitFor(() -> top() instanceof BasketFragment);
        return basketList(top(), rows);
    }

    /** Adds an entry to the signed-in user's basket in the API stand-in, as the detail screens do. */
    private void save(String type, int shopId, int itemId, String checked) {
        Db.SavedItem b = new Db.SavedItem();
        // Ids continue from the largest in the basket, or start at 1 when it is empty.
        b.id = api.db.basket.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        b.userId = 1;
        b.shopId = shopId;
        b.itemId = itemId;
        b.itemType = type;
        b.checked = checked;
        // The price is copied by itemId, so that shop item or campaign must exist in api.db.
        b.price = type.equals("shop_item") ? api.db.item(itemId).price : api.db.campaign(itemId).price;
        api.db.basket.add(b);
    }

    private Fragment top() {
        return top(activity);
    }

    private static Fragment top(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static StickyListHeadersListView basketList(Fragment fragment, int rows) {
        ViewGroup root = (ViewGroup) fragment.getView();
        StickyListHeadersListView list = null;
        // Takes whichever of the three screens' lists exists; if several do, the later id wins.
        for (int id : new int[]{R.id.listObjectsBasket, R.id.listObjectsCheck, R.id.listObjectsOrder}) {
            if (root.findViewById(id) != null) list = root.findViewById(id);
        }
        StickyListHeadersListView found = list;
        // getChildCount counts only laid-out rows, so every row has to fit on the screen.
        waitFor(() -> found.getAdapter() != null && found.getWrappedList().getChildCount() == rows);
        return found;
    }

    private static View row(StickyListHeadersListView list, int position) {
        ListView inner = list.getWrappedList();
        // Children are numbered from the first visible row, so the position is shifted by that
        // offset.
        return inner.getChildAt(position - inner.getFirstVisiblePosition());
    }

    /** A finger on a row: down, moved dx sideways, held holdMs, then up. */
    private static void touch(StickyListHeadersListView list, int position, float dx, long holdMs) {
        ListView inner = list.getWrappedList();
        View row = row(list, position);
        // The centre of the row, four pixels above its bottom, in the inner list's coordinates.
        float x = row.getWidth() / 2f, y = row.getBottom() - 4;
        long t = SystemClock.uptimeMillis();
        inner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0) inner.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        // The clock moves holdMs plus 20 ms between down and up, so a 700 ms hold becomes a long
        // press while 0 stays a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 20));
        inner.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        waitFor(() -> true);
    }

    private View snackbarAction() {
        return waitForSnackbarAction(top());
    }

    private static View waitForSnackbarAction(Fragment fragment) {
        waitFor(() -> snackbarAction(fragment) != null && snackbarAction(fragment).isShown());
        return snackbarAction(fragment);
    }

    private static View snackbarAction(Fragment fragment) {
        // The snackbar's action button within the fragment's view, or null when no snackbar is
        // there.
        return fragment.getView().findViewById(android.support.design.R.id.snackbar_action);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth-first and keeps only shown TextViews that have text, so hidden or
        // empty labels drop out of the comparisons.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
