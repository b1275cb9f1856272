/*
 * Drives the sales screens reached from the home screen's Sales tile: the stores with sales, a
 * store's paged sales, a sale's detail and its paged reviews, checked against api.db. Every
 * fragment lives in the StartScreenActivity held in home, which each test sets through startApp
 * before any helper that reads it. screen waits for a fragment's view and the other helpers act on
 * what it returns. Failure cases use dead to point requests away from the server, then restore the
 * address to show that the lost page is asked for again.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evterex.fragments.ReviewsSaleFragment;
import com.evterex.fragments.SaleDetailFragment;
import com.evterex.fragments.StoreDetailFragment;
import com.evterex.fragments.StoreWithSalesDetailFragment;
import com.evterex.fragments.StoreWithSalesFragment;
import com.evterex.stub.api.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SalesTest extends ApiTest {

    /**
     * Null until a test calls startApp. JUnit makes a new instance for each test, so no activity
     * carries over from one test to the next.
     */
    private StartScreenActivity home;

    /** The view of the newest fragment of that class, once it is there. */
    private View screen(Class<? extends Fragment> type) {
        // Waits until a matching fragment has a view, then looks again, so the newest matching
        // fragment's view is returned.
        waitFor(() -> top(type) != null);
        return top(type);
    }

    private View top(Class<? extends Fragment> type) {
        // Later fragments in the manager's list overwrite earlier ones, so among several of one
        // class the last with a view wins. The result is null when none has a view yet.
        View found = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) found = f.getView();
        }
        return found;
    }

    private Fragment lastFragment() {
        // Used where a fragment's arguments matter rather than its view. The fragment list must
        // not be empty.
        List<Fragment> all = home.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int background(View v) {
        // Gives the drawable resource id that the view's background was created from, so
        // backgrounds can be compared with R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The Sales tile: the list of stores with sales once it is filled. */
    private ListView openSales() {
        home.findViewById(R.id.imageButtonSale).performClick();
        // The list fills from the network after the fragment appears, hence the wait for a first
        // child row.
        ListView list = screen(StoreWithSalesFragment.class).findViewById(R.id.listStoreWithSale);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static void click(ListView list, int row) {
        // row counts visible children, which equals the adapter position only while the list is
        // not scrolled. The same number is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private RecyclerView openStore(ListView stores, int row) {
        click(stores, row);
        // Waits for at least one sale row. Further pages load only as the list is scrolled.
        RecyclerView sales = screen(StoreWithSalesDetailFragment.class).findViewById(R.id.listSalesInStore);
        waitFor(() -> sales.getChildCount() > 0);
        return sales;
    }

    @Test
    public void storesWithSalesMarkTheNewAndFollowTheFavouriteSwitch() {
        signIn();
        // With notifications on, the home badge shows the number of unread sales, 3 here.
        SessionManager.setNotification(true);
        home = startApp();
        TextView badge = home.findViewById(R.id.textNewSale);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());

        ListView stores = openSales();
        assertEquals(4, stores.getCount());
        View first = stores.getChildAt(0);
        assertEquals("Fresh Market", text(first, R.id.nameStoreInSale));
        // A store with an unread sale gets the yellow count background. The second store has none
        // and gets sales_bg.
        assertEquals(R.drawable.sale_yellow_bg, background(first.findViewById(R.id.countSalesInStore)));
        assertEquals("Corner Bakery Cafe", text(stores.getChildAt(1), R.id.nameStoreInSale));
        assertEquals(R.drawable.sales_bg, background(stores.getChildAt(1).findViewById(R.id.countSalesInStore)));

        CheckBox favourites = home.findViewById(R.id.checkFavorites);
        // The switch narrows the list to one store and is saved in SessionManager. Clicking it
        // again brings back all four stores.
        favourites.performClick();
        waitFor(() -> stores.getCount() == 1);
        assertEquals("Corner Bakery Cafe", text(stores.getChildAt(0), R.id.nameStoreInSale));
        assertTrue(SessionManager.getFavorite());
        favourites.performClick();
        waitFor(() -> stores.getCount() == 4);

        RecyclerView sales = openStore(stores, 0);
        View sale = sales.getChildAt(0);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.imageNewSale).getVisibility());
        // Opening the first, unread sale marks campaign 1 read for account 0. The badge drops from
        // 3 to 2, the store's background goes back to sales_bg and the sale's new mark is hidden.
        sale.performClick();
        screen(SaleDetailFragment.class);
        waitFor(() -> badge.getText().toString().equals("2"));
        assertTrue(api.db.accounts.get(0).readCampaigns.contains(1));
        waitFor(() -> background(stores.getChildAt(0).findViewById(R.id.countSalesInStore)) == R.drawable.sales_bg);
        waitFor(() -> sales.getChildAt(0).findViewById(R.id.imageNewSale).getVisibility() == View.GONE);
    }

    /** 24 more sales of Fresh Market, a second page of them. */
    private void extraSales() {
        // Adds ids 101 to 124 for shop 1. With the store's seeded sale that makes 25: a first page
        // of 20 and five more.
        for (int n = 1; n <= 24; n++) {
            Db.Campaign c = new Db.Campaign();
            c.id = 100 + n;
            c.shopId = 1;
            c.title = "Extra " + n;
            c.toDay = 5;
            api.db.campaigns.add(c);
        }
    }

    @Test
    public void aStoresSalesArePagedAndARowOpensTheSale() {
        extraSales();
        home = startApp();
        RecyclerView sales = openStore(openSales(), 0);
        assertEquals(21, sales.getAdapter().getItemCount()); // the first 20 and Paginate's loading row
        // Row 19 is the last of the first page, and scrolling there fetches the rest: 25 sales and
        // no loading row left.
        sales.scrollToPosition(19);
        waitFor(() -> sales.getAdapter().getItemCount() == 25);

        sales.scrollToPosition(24);
        // The holder for row 24 exists only after the scroll has laid it out, so the wait comes
        // before the click.
        waitFor(() -> sales.findViewHolderForAdapterPosition(24) != null);
        sales.findViewHolderForAdapterPosition(24).itemView.performClick();
        View detail = screen(SaleDetailFragment.class);
        waitFor(() -> text(detail, R.id.titleSaleDetail).equals("Extra 24"));

        // Opening the new sale marks it read, which reloads the store's list from its first page: it pages again.
        waitFor(() -> sales.getAdapter().getItemCount() == 21);
        // Back on the store, the reloaded list holds the first page again, and scrolling to 19
        // once more reaches 25.
        home.onBackPressed();
        sales.scrollToPosition(19);
        waitFor(() -> sales.getAdapter().getItemCount() == 25);
    }

    /** The signed-in user's way to the Corner Bakery Cafe sale (2, one review by Anna). */
    private View openSale() {
        signIn();
        home = startApp();
        // Opens the first sale of the second store. A visible layoutSaleDetail is the sign that
        // the sale has loaded.
        openStore(openSales(), 1).getChildAt(0).performClick();
        View detail = screen(SaleDetailFragment.class);
        waitFor(() -> detail.findViewById(R.id.layoutSaleDetail).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void saleDetailShowsTheSaleAndAddsItToTheBasket() {
        View detail = openSale();
        assertEquals("Coffee and croissant", text(detail, R.id.titleSaleDetail));
        assertEquals("199 UAH", text(detail, R.id.priceSaleDetail));
        // The date range is built from today, 3 days back to 30 days ahead, in the same dd.MM.yyyy
        // form as the screen.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        assertEquals(LocalDate.now().minusDays(3).format(day) + " - " + LocalDate.now().plusDays(30).format(day),
                text(detail, R.id.dateSaleDetail));
        assertEquals("Corner Bakery Cafe", text(detail, R.id.titleStoreInSale));
        assertEquals("5.0", text(detail, R.id.textRatingBar));
        assertEquals("(1)", text(detail, R.id.reviewsCount));
        // Loading the detail recorded a view of marketing_campaign 2 by user 1.
        assertTrue(api.db.history.stream().anyMatch(v -> v.type.equals("marketing_campaign") && v.id == 2 && v.userId == 1));

        detail.findViewById(R.id.buttonAddBasket).performClick();
        waitFor(() -> api.db.basket.stream().anyMatch(b -> b.itemType.equals("marketing_campaign") && b.itemId == 2));
        waitFor(() -> ShadowToast.showedToast("Coffee and croissant added to the basket"));

        // The photo click starts SalePhotoDetailActivity with a url_photo extra. The activity is
        // then built from that intent, and closePhoto finishes it.
        detail.findViewById(R.id.photoSale).performClick();
        Intent photo = shadowOf(home).getNextStartedActivity();
        assertEquals(SalePhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getStringExtra("url_photo").endsWith("/images/sale2.png"));
        SalePhotoDetailActivity full = Robolectric.buildActivity(SalePhotoDetailActivity.class, photo).setup().get();
        full.findViewById(R.id.closePhoto).performClick();
        assertTrue(full.isFinishing());

        // The store link opens StoreDetailFragment. lastFragment is used here because the check
        // needs the fragment's shop_id argument, which must be 2.
        detail.findViewById(R.id.layoutGoStoreMap).performClick();
        screen(StoreDetailFragment.class);
        assertEquals("2", lastFragment().getArguments().getString("shop_id"));
    }

    private void addReview(View reviews, int stars, String text) {
        reviews.findViewById(R.id.buttonAddComment).performClick();
        // The dialog is found by its tag AddCommentSale, so the wait is for the tag to be
        // registered before its view is read.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("AddCommentSale") != null);
        View dialog = home.getSupportFragmentManager().findFragmentByTag("AddCommentSale").getView();
        ((RatingBar) dialog.findViewById(R.id.myRating)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.myComment)).setText(text);
        // As on a phone, the dialog has closed before the answer comes: the stand-in waits.
        synchronized (api.db) {
            // The click and the main looper drain both happen while this thread holds api.db's
            // monitor, so code locking that object waits until the block ends.
            dialog.findViewById(R.id.saveComment).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saleReviewsArePagedAndANewOneIsShown() {
        // Adds 24 reviews by user 2 on sale 2, each dated one step earlier than the one before.
        // With the seeded review the count is 25.
        for (int n = 1; n <= 24; n++) {
            Db.Review r = new Db.Review();
            r.id = 100 + n;
            r.userId = 2;
            r.type = "marketing_campaign";
            r.targetId = 2;
            r.rating = 4;
            r.description = "Old " + n;
            r.date = 1700000000 - n;
            api.db.reviews.add(r);
        }
        View detail = openSale();
        detail.findViewById(R.id.layoutReviewsSales).performClick();
        View reviews = screen(ReviewsSaleFragment.class);
        assertEquals("(25)", text(reviews, R.id.reviewsCountReviews));
        RecyclerView list = reviews.findViewById(R.id.listReviewsSale);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(21, list.getAdapter().getItemCount()); // the first 20 and Paginate's loading row
        // Row 19 is the last of the first page. Reaching it loads the remaining five reviews.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        addReview(reviews, 4, "Tasty");
        // The new review is the 26th and appears first in the list. The average shows 4.0, since
        // (5 + 24 × 4 + 4) / 26 = 105 / 26 ≈ 4.04.
        waitFor(() -> api.db.reviews.stream().anyMatch(r -> r.userId == 1 && r.targetId == 2 && r.rating == 4
                && r.description.equals("Tasty")));
        waitFor(() -> text(reviews, R.id.reviewsCountReviews).equals("(26)"));
        waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.userTextComment).equals("Tasty"));
        assertEquals("4.0", text(reviews, R.id.textRatingBarReviews));
        // The detail screen underneath shows the same count and average.
        assertEquals("(26)", text(detail, R.id.reviewsCount));
        assertEquals("4.0", text(detail, R.id.textRatingBar));
    }

    private static String prompt() {
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The newest dialog is read as a SweetAlertDialog. A dialog that is no longer showing
        // counts as no prompt and gives null.
        return dialog != null && dialog.isShowing() ? dialog.getTitleText() : null;
    }

    @Test
    public void guestsHaveNoFavouriteSwitchAndAreAskedToSignIn() {
        home = startApp();
        ListView stores = openSales();
        // Guests do not get the favourites switch at all.
        assertEquals(View.GONE, home.findViewById(R.id.checkFavorites).getVisibility());
        openStore(stores, 1).getChildAt(0).performClick();
        View detail = screen(SaleDetailFragment.class);
        waitFor(() -> detail.findViewById(R.id.layoutSaleDetail).getVisibility() == View.VISIBLE);
        // The basket size is kept so the end of the test can show that no guest action added to
        // it.
        int basket = api.db.basket.size();

        detail.findViewById(R.id.buttonAddBasket).performClick();
        // Adding to the basket asks the guest to sign in with add_sale. That dialog is dismissed
        // so the next prompt is the latest dialog.
        assertEquals(home.getString(R.string.add_sale), prompt());
        ShadowDialog.getLatestDialog().dismiss();
        detail.findViewById(R.id.layoutReviewsSales).performClick();
        screen(ReviewsSaleFragment.class).findViewById(R.id.buttonAddComment).performClick();
        assertEquals(home.getString(R.string.add_comment), prompt());
        // After the add_comment prompt the looper is drained, and still no AddCommentSale dialog
        // has been added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("AddCommentSale"));
        assertEquals(basket, api.db.basket.size());
    }

    @Test
    public void emptyListsShowTheirEmptyTextAndTheSwitchIsKept() {
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        // This account is signed in directly through SessionManager instead of signIn. Its empty
        // favourite list is what the test relies on.
        SessionManager.login(api.db.accounts.get(1).token); // Anna keeps no favourite stores
        home = startApp();
        ListView stores = openSales();
        View empty = home.findViewById(R.id.listStoreWithSaleEmpty);
        home.findViewById(R.id.checkFavorites).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, stores.getChildCount());

        // Leaving and reopening the Sales screen makes a new fragment whose switch is still
        // checked and whose list is still empty.
        home.onBackPressed();
        home.findViewById(R.id.imageButtonSale).performClick();
        View sales = screen(StoreWithSalesFragment.class);
        CheckBox favourites = sales.findViewById(R.id.checkFavorites);
        assertTrue(favourites.isChecked());
        View emptyAgain = sales.findViewById(R.id.listStoreWithSaleEmpty);
        waitFor(() -> emptyAgain.getVisibility() == View.VISIBLE);

        // Turning the switch off fills the list and hides the empty text with GONE.
        favourites.performClick();
        ListView all = sales.findViewById(R.id.listStoreWithSale);
        waitFor(() -> all.getChildCount() > 0);
        assertEquals(View.GONE, emptyAgain.getVisibility());
        openStore(all, 0).getChildAt(0).performClick(); // Milk week, not reviewed yet
        View detail = screen(SaleDetailFragment.class);
        waitFor(() -> detail.findViewById(R.id.layoutSaleDetail).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.layoutReviewsSales).performClick();
        View none = screen(ReviewsSaleFragment.class).findViewById(R.id.notComments);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSecondBasketEntryAndAZeroRatingAreRefused() {
        View detail = openSale();
        // The first add succeeds and the second is refused with the server's message, so only one
        // basket entry for sale 2 exists.
        detail.findViewById(R.id.buttonAddBasket).performClick();
        waitFor(() -> ShadowToast.showedToast("Coffee and croissant added to the basket"));
        detail.findViewById(R.id.buttonAddBasket).performClick();
        waitFor(() -> ShadowToast.showedToast("This item has already been saved."));
        assertEquals(1, api.db.basket.stream().filter(b -> b.itemType.equals("marketing_campaign") && b.itemId == 2).count());

        detail.findViewById(R.id.layoutReviewsSales).performClick();
        int reviews = api.db.reviews.size();
        // A zero rating is refused with warning_set_rating. The dialog stays open and the number
        // of reviews in api.db does not change.
        addReview(screen(ReviewsSaleFragment.class), 0, "No stars");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.warning_set_rating)));
        assertTrue(((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AddCommentSale")).getDialog().isShowing());
        assertEquals(reviews, api.db.reviews.size());
    }

    @Test
    public void aRefusedTokenAndALostConnectionAreReported() {
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        // A token the server does not accept makes the store list load end with the invalid
        // credentials message as a toast.
        SessionManager.login("expired-token");
        home = startApp();
        home.findViewById(R.id.imageButtonSale).performClick();
        screen(StoreWithSalesFragment.class);
        waitFor(() -> ShadowToast.showedToast("Your request was made with invalid credentials."));

        // With the server stopped, the next request, made by the favourites switch, ends in the
        // error_network prompt.
        api.stop();
        home.findViewById(R.id.checkFavorites).performClick();
        waitFor(() -> home.getString(R.string.error_network).equals(prompt()));
    }

    private static void dead(boolean dead, int port) {
        // OkHttpStack takes the server address from evterex.api. Passing true points requests at
        // port 1 so they fail, and passing false puts the server's port back.
        System.setProperty("evterex.api", "http://127.0.0.1:" + (dead ? 1 : port));
    }

    @Test
    public void aPageLostWithTheConnectionIsAskedForAgain() {
        extraSales();
        for (int n = 1; n <= 24; n++) {
            Db.Review r = new Db.Review();
            r.id = 100 + n;
            r.userId = 2;
            r.type = "marketing_campaign";
            r.targetId = 2;
            r.rating = 4;
            r.description = "Old " + n;
            r.date = 1700000000 - n;
            api.db.reviews.add(r);
        }
        signIn();
        home = startApp();
        ListView stores = openSales();
        RecyclerView sales = openStore(stores, 0);
        // From here requests fail, so the second page asked for at row 19 raises the network
        // prompt. The prompt is cancelled before the address is restored.
        dead(true, api.port());
        sales.scrollToPosition(19);
        waitFor(() -> home.getString(R.string.error_network).equals(prompt()));
        ShadowDialog.getLatestDialog().cancel();
        dead(false, api.port());
        // Scrolling to the top and back down to 19 asks for the lost page a second time, which now
        // loads all 25.
        sales.scrollToPosition(0);
        waitFor(() -> sales.findViewHolderForAdapterPosition(0) != null);
        sales.scrollToPosition(19);
        waitFor(() -> sales.getAdapter().getItemCount() == 25);

        home.onBackPressed();
        openStore(stores, 1).getChildAt(0).performClick();
        View detail = screen(SaleDetailFragment.class);
        waitFor(() -> detail.findViewById(R.id.layoutSaleDetail).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.layoutReviewsSales).performClick();
        RecyclerView reviews = screen(ReviewsSaleFragment.class).findViewById(R.id.listReviewsSale);
        waitFor(() -> reviews.getAdapter() != null);
        // The same failure and retry are repeated on the sale's reviews: 24 added plus the seeded
        // one make 25.
        dead(true, api.port());
        reviews.scrollToPosition(19);
        waitFor(() -> home.getString(R.string.error_network).equals(prompt()));
        ShadowDialog.getLatestDialog().cancel();
        dead(false, api.port());
        reviews.scrollToPosition(0);
        waitFor(() -> reviews.findViewHolderForAdapterPosition(0) != null);
        reviews.scrollToPosition(19);
        waitFor(() -> reviews.getAdapter().getItemCount() == 25);
    }

    @Test
    public void aFailedLoadStopsTheSpinner() {
        signIn();
        home = startApp();
        ListView stores = openSales();
        // Requests fail before the store opens, so its load fails. The spinner must be hidden
        // anyway, both here and on the store list after the switch is clicked.
        dead(true, api.port());
        click(stores, 0);
        View store = screen(StoreWithSalesDetailFragment.class);
        waitFor(() -> store.findViewById(R.id.progressBarSales).getVisibility() == View.GONE);
        home.onBackPressed();
        home.findViewById(R.id.checkFavorites).performClick();
        waitFor(() -> home.findViewById(R.id.progressBarStoreWithSale).getVisibility() == View.GONE);
    }
}
