/*
 * Drives the app under Robolectric from the home screen's search to a shop's detail screen, its
 * reviews and its goods and services screen, and checks what they show against api.db and what
 * they write into it. The static helpers chain together: search types and clicks, follow builds
 * whichever activity was started last, openStore clicks a search row and waits for the shop's
 * title, and rows waits until a recycler list reaches a count that leaves out the paging loader
 * row. Tests add records to api.db before opening a screen. A lost connection is made by pointing
 * the evterex.api system property at port 1 and then back at api.port().
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.daimajia.slider.library.SliderLayout;
import com.evterex.fragments.FilterGoodsServicesFragment;
import com.evterex.fragments.FoodFragment;
import com.evterex.fragments.NonFoodFragment;
import com.evterex.fragments.ParentGoodsServicesFragment;
import com.evterex.fragments.ReviewsStoreFragment;
import com.evterex.fragments.ServicesFragment;
import com.evterex.fragments.StoreDetailFragment;
import com.evterex.stub.api.ApiStub;
import com.evterex.stub.api.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Store detail, its reviews, and its goods and services. */
public class StoreTest extends ApiTest {

    /** Types the text into the home screen's search box and follows the search to its screen. */
    static SearchActivity search(StartScreenActivity home, String text) {
        ((EditText) home.findViewById(R.id.editTextSearch)).setText(text);
        home.findViewById(R.id.searchButton).performClick();
        return follow(home, SearchActivity.class);
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so each launch can be followed only once. With none queued it returns null, and the next
        // line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with that intent and calling setup() runs the activity through create, start,
        // resume and visible, so its views and first fragments exist when it is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /** The fragment of that type with a view added last, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // Walks from the end so that, of several fragments of one type, the one added most
        // recently wins. A fragment whose view is null, because it is not yet created or already
        // destroyed, is passed over.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && all.get(i).getView() != null) return type.cast(all.get(i));
        }
        return null;
    }

    /** The fragment of that type added last, once it is there. */
    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        waitFor(() -> find(activity, type) != null);
        // find runs again after the wait because the wait's condition does not keep the fragment
        // it found.
        return find(activity, type);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Title of the alert shown last, such as the prompt to sign in. */
    static String promptTitle() {
        SweetAlertDialog alert = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already been closed, so an older alert can't pass for
        // the current prompt. A latest dialog that isn't a SweetAlertDialog throws
        // ClassCastException at the cast above.
        assertTrue(alert.isShowing());
        return alert.getTitleText();
    }

    /** Rows of the recycler list, -1 before it has an adapter. */
    static int count(View root, int id) {
        RecyclerView.Adapter<?> a = ((RecyclerView) root.findViewById(id)).getAdapter();
        // -1 can never equal a row count that rows waits for, so a list that still has no adapter
        // never matches.
        if (a == null) return -1;
        // Example: 20 reviews plus the loading row give n = 21, and the last row's type differs
        // from the first's, so 20 is returned. With n = 1 there is nothing to compare, so a lone
        // row is counted as 1 whatever its type.
        int n = a.getItemCount();
        // While pages remain, Paginate shows a loading row of a view type of its own at the end.
        return n > 1 && a.getItemViewType(n - 1) != a.getItemViewType(0) ? n - 1 : n;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the recycler list holds n rows. */
    static RecyclerView rows(View root, int id, int n) {
        waitFor(() -> count(root, id) == n);
        return root.findViewById(id);
    }

    /** From the home screen: searches the text and opens the first shop of the Objects tab. */
    StoreDetailFragment openStore(String text) {
        return openStore(search(startApp(), text), 0);
    }

    static StoreDetailFragment openStore(SearchActivity activity, int row) {
        ListView list = activity.findViewById(R.id.searchListStores);
        // Waits until the list holds more than row entries, because a click made before the search
        // answer arrives would hit no row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // The shadow's performItemClick calls the list's item-click listener for that position, as
        // a tap would.
        shadowOf(list).performItemClick(row);
        StoreDetailFragment store = top(activity, StoreDetailFragment.class);
        // An empty title means the shop's details have not been shown yet, so the test waits past
        // that point.
        waitFor(() -> text(store.getView(), R.id.titleStoreDetail).length() > 0);
        return store;
    }

    /** Clicks the cycling photo slider: the full-screen pager opens at the photo shown, of all of them. */
    static void clickPhoto(Fragment fragment, int slider, int photos) {
        SliderLayout view = fragment.getView().findViewById(slider);
        ViewGroup pager = view.findViewById(R.id.daimajia_slider_viewpager);
        waitFor(() -> pager.getChildCount() > 0);
        // The position is read before the click because the slider keeps cycling. For example,
        // with the second of 2 photos showing, shown is 1 and the full screen must read 2/2.
        int shown = view.getCurrentPosition();
        // The first child of the view pager takes the click. The expected counter comes from the
        // slider's current position, not from which child was clicked.
        pager.getChildAt(0).performClick();
        Activity full = follow(fragment.getActivity(), StoreAndProductPhotoDetailActivity.class);
        assertEquals((shown + 1) + "/" + photos, text(full.getWindow().getDecorView(), R.id.countPhoto));
    }

    /**
     * Scrolls the list of that many rows to its end while the API can't be reached, closes the
     * network error, and scrolls again once it can: the next page comes.
     */
    static void pageFailsThenLoads(ApiStub api, View root, int id, int before, int after) {
        RecyclerView list = rows(root, id, before);
        // Nothing listens on port 1 of this machine, so the page that the scroll below asks for
        // fails and the app shows its network error dialog.
        System.setProperty("evterex.api", "http://127.0.0.1:1");
        list.scrollToPosition(before - 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // cancel() closes the error the way a back press would, without pressing any of its
        // buttons.
        ShadowDialog.getLatestDialog().cancel();
        System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());
        // The list first goes back to the top so that the next scroll to the end is a fresh change
        // of position, which lets the paging ask for the failed page again.
        list.scrollToPosition(0);
        waitFor(() -> true);
        list.scrollToPosition(before - 1);
        rows(root, id, after);
    }

    @Test
    public void storeDetailShowsTheShopAndKeepsFavourite() {
        signIn();
        StoreDetailFragment store = openStore("Fresh");
        View v = store.getView();
        assertEquals("Fresh Market", text(v, R.id.titleStoreDetail));
        assertEquals("Bauman St 12, Kazan", text(v, R.id.textAddressStoreDetail));
        assertEquals("Grocery", text(v, R.id.textCategoryTitle));
        assertEquals("08:00-22:00", text(v, R.id.textTimeWorkSun));
        assertEquals("5", text(v, R.id.countGoodsServices1C));
        assertEquals("5.0", text(v, R.id.textRatingBar));
        assertEquals("(1)", text(v, R.id.reviewsCount));
        // Opening a shop while signed in must leave a view record for user 1 and shop 1 in
        // api.db.history.
        waitFor(() -> api.db.history.stream().anyMatch(h -> h.userId == 1 && h.type.equals("shop") && h.id == 1));

        View phone2 = v.findViewById(R.id.layoutTextPhone2);
        // The phone row is clicked only once the second number shows, so the shop's phone data is
        // in place before the dial intent is checked.
        waitFor(() -> phone2.getVisibility() == View.VISIBLE);
        v.findViewById(R.id.layoutNumberPhone).performClick();
        Intent dial = shadowOf(store.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 843 200-00-01", dial.getData().toString());

        CheckBox favourite = v.findViewById(R.id.checkFavorite);
        assertFalse(favourite.isChecked());
        // Each click toggles the box. The waits below pass only once api.db holds, and then no
        // longer holds, a favourite of user 1 for shop 1, so both the add and the removal reach
        // the server.
        favourite.performClick();
        waitFor(() -> api.db.favourites.stream().anyMatch(f -> f.userId == 1 && f.shopId == 1));
        favourite.performClick();
        waitFor(() -> api.db.favourites.stream().noneMatch(f -> f.userId == 1 && f.shopId == 1));

        // Fresh Market has 2 photos, so the counter reads 1/2 or 2/2, depending on which photo the
        // slider shows.
        clickPhoto(store, R.id.photoStoreDetail, 2);
    }

    @Test
    public void guestGetsALoginPromptForFavourite() {
        StoreDetailFragment store = openStore("Fresh");
        CheckBox favourite = store.getView().findViewById(R.id.checkFavorite);
        favourite.performClick();
        // The box must be unchecked right after the click: a guest's tap is undone and answered by
        // the alert titled with the favourites string.
        assertFalse(favourite.isChecked());
        assertEquals(string(R.string.favorites), promptTitle());
        waitFor(() -> true);
        // The count stays at the 1 record that api.db already held, so nothing was sent for the
        // guest.
        assertEquals(1, api.db.favourites.size());
    }

    @Test
    public void expiredSessionShowsTheServersMessage() {
        signIn();
        StoreDetailFragment store = openStore("Fresh");
        // Changing the account's token on the server side leaves the app holding one that no
        // longer matches. The favourite request is then refused, and the server's message appears
        // as a toast.
        api.db.accounts.get(0).token = "renewed-elsewhere";
        store.getView().findViewById(R.id.checkFavorite).performClick();
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, api.db.favourites.size());
    }

    private ReviewsStoreFragment openReviews(StoreDetailFragment store) {
        store.getView().findViewById(R.id.layoutReviewsStore).performClick();
        return top(store.getActivity(), ReviewsStoreFragment.class);
    }

    @Test
    public void newStoreReviewIsSentAndShown() {
        signIn();
        StoreDetailFragment store = openStore("Fresh");
        ReviewsStoreFragment reviews = openReviews(store);
        rows(reviews.getView(), R.id.listReviewsStore, 1);

        reviews.getView().findViewById(R.id.buttonAddComment).performClick();
        waitFor(() -> true);
        // The add-comment dialog is a DialogFragment, found under the tag AddCommentStore in the
        // activity's fragment manager.
        DialogFragment dialog = (DialogFragment) store.getActivity().getSupportFragmentManager().findFragmentByTag("AddCommentStore");
        View d = dialog.getView();
        // No rating: refused on the phone.
        d.findViewById(R.id.saveComment).performClick();
        // A save without a rating only shows this toast and leaves the dialog open, so the same
        // views are used again below.
        assertEquals(string(R.string.warning_set_rating), ShadowToast.getTextOfLatestToast());
        // A rating with an empty review is sent.
        ((RatingBar) d.findViewById(R.id.myRating)).setRating(3);
        // As on a phone, the dialog has closed before the answer comes: the stand-in waits.
        synchronized (api.db) {
            d.findViewById(R.id.saveComment).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A rating of 3 by user 1 for shop 1 in api.db shows that the review was sent even though
        // its text was empty.
        waitFor(() -> api.db.reviews.stream().anyMatch(r -> r.userId == 1 && r.type.equals("shop") && r.targetId == 1 && r.rating == 3));

        rows(reviews.getView(), R.id.listReviewsStore, 2);
        // The rating is the mean of the reviews: the existing 5 and the new 3 give (5 + 3) / 2 =
        // 4.0, shown with one decimal.
        waitFor(() -> text(reviews.getView(), R.id.textRatingBarReviews).equals("4.0"));
        assertEquals("(2)", text(reviews.getView(), R.id.reviewsCountReviews));
        // The detail screen under the reviews also shows 4.0 and a count of 2 without being
        // reopened.
        assertEquals("4.0", text(store.getView(), R.id.textRatingBar));
        assertEquals("2", text(store.getView(), R.id.countReviews));
    }

    @Test
    public void storeReviewsArePagedAndGuestsPromptedToSignIn() {
        // Adds 25 reviews by user 2 for shop 2, each rated 4, with ids 100 to 124 and dates one
        // second apart, so the list takes two pages.
        for (int i = 0; i < 25; i++) {
            Db.Review r = new Db.Review();
            r.id = 100 + i;
            r.userId = 2;
            r.type = "shop";
            r.targetId = 2;
            r.rating = 4;
            r.description = "Review " + i;
            r.date = 1700000000L + i;
            api.db.reviews.add(r);
        }
        ReviewsStoreFragment reviews = openReviews(openStore("Corner"));
        // The first page holds 20 rows. Scrolling to row 19, the last one, makes the paging fetch
        // the remaining 5.
        RecyclerView list = rows(reviews.getView(), R.id.listReviewsStore, 20);
        list.scrollToPosition(19);
        rows(reviews.getView(), R.id.listReviewsStore, 25);

        reviews.getView().findViewById(R.id.buttonAddComment).performClick();
        assertEquals(string(R.string.add_comment), promptTitle());
        // Null here proves the guest got only the prompt and the add-comment dialog was never
        // opened.
        assertNull(reviews.getFragmentManager().findFragmentByTag("AddCommentStore"));
    }

    @Test
    public void aTurnedGoodsScreenKeepsOneBase() {
        StoreDetailFragment store = openStore("Fresh");
        store.getView().findViewById(R.id.layoutGoodsServices1C).performClick();
        // The controller is kept, rather than the activity, so that it can recreate the same
        // screen below.
        ActivityController<GoodsServicesActivity> controller = Robolectric.buildActivity(GoodsServicesActivity.class,
                shadowOf(store.getActivity()).getNextStartedActivity()).setup();
        waitFor(() -> true);
        // recreate() destroys the activity and builds it again from its saved state, as turning
        // the phone does. The fragment manager restores the fragments it had, so if the activity
        // also added a fresh base fragment the count would be 2.
        controller.recreate();
        waitFor(() -> true);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ParentGoodsServicesFragment).count());
    }

    @Test
    public void goodsAndServicesTabsFollowTheFilter() {
        StoreDetailFragment store = openStore("Fresh");
        store.getView().findViewById(R.id.layoutGoodsServices1C).performClick();
        GoodsServicesActivity activity = follow(store.getActivity(), GoodsServicesActivity.class);
        // Fresh Market's food tab lists 4 goods, its non-food tab shows the empty view, and its
        // services tab, at index 2, lists 1.
        rows(top(activity, FoodFragment.class).getView(), R.id.listProduct, 4);
        View nonFood = top(activity, NonFoodFragment.class).getView();
        waitFor(() -> nonFood.findViewById(R.id.productIsEmpty).getVisibility() == View.VISIBLE);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        rows(top(activity, ServicesFragment.class).getView(), R.id.listProduct, 1);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();

        activity.findViewById(R.id.buttonFilter).performClick();
        FilterGoodsServicesFragment filter = top(activity, FilterGoodsServicesFragment.class);
        ListView filters = filter.getView().findViewById(R.id.listFilters);
        // The clicks below wait until the filter list has loaded all 4 entries, so they land on
        // real rows.
        waitFor(() -> filters.getAdapter() != null && filters.getAdapter().getCount() == 4);
        shadowOf(filters).performItemClick(0); // all off
        shadowOf(filters).performItemClick(1); // Dairy on
        activity.onBackPressed();
        // Both lookups sit inside the wait because the food fragment may have no view for a while
        // after the filter closes. The filter must leave 2 rows, the Dairy goods.
        waitFor(() -> find(activity, FoodFragment.class) != null
                && count(find(activity, FoodFragment.class).getView(), R.id.listProduct) == 2);
    }

    @Test
    public void goodsRowFollowsWhatTheShopHas() {
        Db.Shop empty = new Db.Shop();
        empty.id = 6;
        empty.title = "Lily Nails";
        empty.address = "Pushkin St 22, Kazan";
        // Lily Nails has no items in api.db, so its detail screen must hide the goods and services
        // row.
        empty.categoryId = 801;
        api.db.shops.add(empty);
        SearchActivity search = search(startApp(), "Lily");
        // Row 1 of the search for Lily is the added shop. Row 0 is the one opened further down.
        StoreDetailFragment store = openStore(search, 1);
        assertEquals("Lily Nails", text(store.getView(), R.id.titleStoreDetail));
        assertEquals(View.GONE, store.getView().findViewById(R.id.layoutGoodsServices1C).getVisibility());

        // Back on the search screen the same list is still there, so the other row can be opened.
        search.onBackPressed();
        store = openStore(search, 0);
        // Lily Beauty Studio has no food: its goods open on the non-food tab.
        assertEquals("3", text(store.getView(), R.id.countGoodsServices1C));
        // the tab to open comes with the shop's goods, a request of its own
        View goods = store.getView().findViewById(R.id.layoutGoodsServices1C);
        Activity from = store.getActivity();
        Intent[] next = new Intent[1];
        // The click repeats inside the wait until the started intent carries 1 as
        // id_for_open_goods_services. A click made before that answer arrives would start the
        // screen with the default 0.
        waitFor(() -> {
            goods.performClick();
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0].getIntExtra("id_for_open_goods_services", 0) == 1;
        });
        // The intent that carried 1 is the one the activity is built with, and it must open with
        // tab 1, the non-food tab, selected.
        GoodsServicesActivity activity = Robolectric.buildActivity(GoodsServicesActivity.class, next[0]).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        waitFor(() -> tabs.getSelectedTabPosition() == 1);
        rows(top(activity, NonFoodFragment.class).getView(), R.id.listProduct, 1);
    }

    @Test
    public void goodsArePaged() {
        // Adds 25 bread goods (category 6) to Fresh Market, with ids 100 to 124.
        for (int i = 0; i < 25; i++) {
            Db.Item item = new Db.Item();
            item.id = 100 + i;
            item.shopId = 1;
            item.categoryId = 6;
            item.title = "Bun " + i;
            api.db.items.add(item);
        }
        StoreDetailFragment store = openStore("Fresh");
        store.getView().findViewById(R.id.layoutGoodsServices1C).performClick();
        View food = top(follow(store.getActivity(), GoodsServicesActivity.class), FoodFragment.class).getView();
        RecyclerView list = rows(food, R.id.listProduct, 20);
        list.scrollToPosition(19);
        // The food tab had 4 goods, so there are 4 + 25 = 29 in all: 20 on the first page and 9
        // more after the scroll.
        rows(food, R.id.listProduct, 29);
    }

    @Test
    public void storeReviewsSurviveALostConnection() {
        for (int i = 0; i < 25; i++) {
            Db.Review r = new Db.Review();
            r.id = 100 + i;
            r.userId = 2;
            r.type = "shop";
            r.targetId = 2;
            r.rating = 4;
            r.description = "Review " + i;
            r.date = 1700000000L + i;
            api.db.reviews.add(r);
        }
        StoreDetailFragment store = openStore("Corner");
        // The reviews can't be fetched: the spinner stops.
        System.setProperty("evterex.api", "http://127.0.0.1:1");
        ReviewsStoreFragment reviews = openReviews(store);
        View spinner = reviews.getView().findViewById(R.id.progressBarComments);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        ShadowDialog.getLatestDialog().cancel();
        System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());

        // Opened again, they come; a later page that failed is asked for again.
        reviews.getActivity().onBackPressed();
        reviews = openReviews(store);
        pageFailsThenLoads(api, reviews.getView(), R.id.listReviewsStore, 20, 25);
    }

    @Test
    public void goodsPagesAreAskedForAgainAfterALostConnection() {
        // Bread, phone cases and home delivery: 25 each.
        int[] categories = {6, 130, 303};
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 25; i++) {
                Db.Item item = new Db.Item();
                // Ids are 100 to 124, 200 to 224 and 300 to 324, one block per category, so they
                // never clash.
                item.id = 100 * (k + 1) + i;
                item.shopId = 1;
                item.categoryId = categories[k];
                item.title = "Thing " + item.id;
                api.db.items.add(item);
            }
        }
        StoreDetailFragment store = openStore("Fresh");
        store.getView().findViewById(R.id.layoutGoodsServices1C).performClick();
        GoodsServicesActivity activity = follow(store.getActivity(), GoodsServicesActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The pager builds the next tab too: its first page must be in before the connection drops.
        rows(top(activity, NonFoodFragment.class).getView(), R.id.listProduct, 20);
        // Food had 4 goods and gains 25, making 29. Non-food had none, making 25. Services had 1,
        // making 26.
        pageFailsThenLoads(api, top(activity, FoodFragment.class).getView(), R.id.listProduct, 20, 29);
        tabs.getTabAt(1).select();
        // Selecting the non-food tab makes the pager build the services tab as well, so its first
        // page is waited for before the next connection loss.
        rows(top(activity, ServicesFragment.class).getView(), R.id.listProduct, 20);
        pageFailsThenLoads(api, top(activity, NonFoodFragment.class).getView(), R.id.listProduct, 20, 25);
        tabs.getTabAt(2).select();
        pageFailsThenLoads(api, top(activity, ServicesFragment.class).getView(), R.id.listProduct, 20, 26);
    }
}
