/*
 * Drives the product screens from the home screen. It covers searching and opening a product
 * detail, adding the product to the basket, opening its store's map, writing a review, and paging
 * the tabbed product list. Each test acts on views and then waits until api.db shows the effect or
 * the screen reflects the answer, so every assertion follows a waitFor on the data it depends on.
 * openProduct and page are the shared ways in: openProduct returns a detail whose data has
 * arrived, and page returns a category page that already has a view.
 */
package com.evterex;

import static com.evterex.StoreTest.follow;
import static com.evterex.StoreTest.pageFailsThenLoads;
import static com.evterex.StoreTest.rows;
import static com.evterex.StoreTest.string;
import static com.evterex.StoreTest.text;
import static com.evterex.StoreTest.top;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.evterex.fragments.ListProductChildrenFragment;
import com.evterex.fragments.ListProductFilterFragment;
import com.evterex.fragments.ListProductFragment;
import com.evterex.fragments.ProductDetailFragment;
import com.evterex.fragments.ReviewsProductFragment;
import com.evterex.stub.api.Db;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Product lists, product detail and its reviews. */
public class ProductTest extends ApiTest {

    /** From the home screen: searches the text and opens the first row of the Products tab. */
    ProductDetailFragment openProduct(String text) {
        SearchActivity activity = StoreTest.search(startApp(), text);
        ListView list = activity.findViewById(R.id.searchListProducts);
        // The Products list fills asynchronously. Clicking before the adapter has a row would hit
        // nothing, and waiting for getCount() > 0 makes row 0 a real product.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ProductDetailFragment product = top(activity, ProductDetailFragment.class);
        // The fragment exists before its data does. A non-empty product name is the sign that the
        // detail answer has arrived and the other fields can be read.
        waitFor(() -> text(product.getView(), R.id.nameProduct).length() > 0);
        return product;
    }

    @Test
    public void productDetailAddsToBasketAndShowsItsStoreOnTheMap() {
        // The history and basket checks below look for user id 1, so they depend on the sign-in
        // made here.
        signIn();
        ProductDetailFragment product = openProduct("Smartphone");
        View v = product.getView();
        assertEquals("Smartphone X10 pcs", text(v, R.id.nameProduct));
        assertEquals("19990" + string(R.string.money), text(v, R.id.priceProductDetail));
        assertEquals("TechPoint", text(v, R.id.titleStore));
        assertEquals("0.0", text(v, R.id.textRatingBar));
        assertEquals(View.VISIBLE, v.findViewById(R.id.logoUcat).getVisibility());
        assertEquals("Xtel", text(v, R.id.nameLogoStore));
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageLogoStore).getVisibility());
        // Opening the detail records a view: a history entry of type shop_item for item 12 by user
        // 1.
        waitFor(() -> api.db.history.stream().anyMatch(h -> h.userId == 1 && h.type.equals("shop_item") && h.id == 12));

        StoreTest.clickPhoto(product, R.id.photoProduct, 2);

        v.findViewById(R.id.buttonAddBasket).performClick();
        // The basket entry carries the product's shop as well as the item: item 12 of shop 4.
        waitFor(() -> api.db.basket.stream().anyMatch(b -> b.userId == 1 && b.itemId == 12 && b.shopId == 4));
        waitFor(() -> ("Smartphone X10 " + string(R.string.added_to_cart)).equals(ShadowToast.getTextOfLatestToast()));
        // The search screen underneath counts the basket again.
        waitFor(() -> text(product.getActivity().getWindow().getDecorView(), R.id.countObjectBasket).equals("2"));

        // The address opens the map once the product's store has come.
        waitFor(() -> {
            // The click is repeated until it starts an activity, because before the product's
            // store has arrived it starts nothing. peekNextStartedActivity leaves the intent
            // queued, so follow below can still take it.
            v.findViewById(R.id.layoutAddress).performClick();
            return shadowOf(product.getActivity()).peekNextStartedActivity() != null;
        });
        // The fine location permission is granted before follow builds the map activity, so the
        // activity is created with the permission already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapStoreFromProductDetailActivity map = follow(product.getActivity(), MapStoreFromProductDetailActivity.class);
        assertEquals("TechPoint", text(map.getWindow().getDecorView(), R.id.titleStoreSale));
        // A one-element array lets the getMapAsync callback hand the map out of the lambda, where
        // a plain local variable could not be assigned.
        GoogleMap[] google = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.containerMap)).getMapAsync(m -> google[0] = m);
        // Exactly one marker is expected, the product's store. Its position is then compared to
        // within 1e-9 degrees.
        waitFor(() -> google[0] != null && google[0].markers.size() == 1);
        LatLng at = google[0].markers.get(0).getPosition();
        assertEquals(55.7850, at.latitude, 1e-9);
        assertEquals(49.1300, at.longitude, 1e-9);
    }

    @Test
    public void productAlreadyInTheBasketIsRefused() {
        signIn();
        ProductDetailFragment product = openProduct("Rye");
        // This product is already in the basket, so the add is refused with the server's message.
        // The basket still holds its single entry, which is also why the count reads 2 after the
        // first test adds one more.
        product.getView().findViewById(R.id.buttonAddBasket).performClick();
        waitFor(() -> "This item has already been saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, api.db.basket.size());
    }

    @Test
    public void newProductReviewIsSentAndShown() {
        signIn();
        ProductDetailFragment product = openProduct("Smartphone");
        product.getView().findViewById(R.id.layoutReviewsProduct).performClick();
        ReviewsProductFragment reviews = top(product.getActivity(), ReviewsProductFragment.class);
        View none = reviews.getView().findViewById(R.id.notComments);
        // No review exists for this product yet, so the notComments view must be shown before one
        // is added.
        waitFor(() -> none.getVisibility() == View.VISIBLE);

        reviews.getView().findViewById(R.id.buttonAddComment).performClick();
        // The condition is always true: the call is made only for the waiting waitFor does, so the
        // dialog fragment is in place before it is looked up by its tag.
        waitFor(() -> true);
        View d = ((DialogFragment) reviews.getFragmentManager().findFragmentByTag("AddCommentProduct")).getView();
        ((RatingBar) d.findViewById(R.id.myRating)).setRating(2);
        ((EditText) d.findViewById(R.id.myComment)).setText("Screen scratches easily");
        // As on a phone, the dialog has closed before the answer comes: the stand-in waits.
        synchronized (api.db) {
            // The save click and the drain of the main looper run while this thread holds api.db's
            // monitor. Any code that locks the same object has to wait until the block ends.
            d.findViewById(R.id.saveComment).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored review must match everything the dialog sent: user 1, type shop_item, item
        // 12, rating 2 and the text.
        waitFor(() -> api.db.reviews.stream().anyMatch(r -> r.userId == 1 && r.type.equals("shop_item")
                && r.targetId == 12 && r.rating == 2 && r.description.equals("Screen scratches easily")));

        // After the answer the list holds one row, and notComments is made INVISIBLE rather than
        // GONE. The detail screen underneath is updated to the same 2.0 average and a count of 1.
        rows(reviews.getView(), R.id.listReviewsProduct, 1);
        assertEquals(View.INVISIBLE, none.getVisibility());
        waitFor(() -> text(reviews.getView(), R.id.textRatingBarReviews).equals("2.0"));
        assertEquals("(1)", text(reviews.getView(), R.id.reviewsCountReviews));
        assertEquals("2.0", text(product.getView(), R.id.textRatingBar));
        assertEquals("1", text(product.getView(), R.id.countReviews));
    }

    /** The product list page of that category id, once it has a view. */
    private static ListProductChildrenFragment page(ListProductActivity activity, String id) {
        // found is an array so the lambda can fill it. Each poll scans all fragments, and a later
        // match overwrites an earlier one, so the last matching fragment in manager order is
        // returned. Fragments without a view are skipped, so callers never get a page that is not
        // yet created.
        ListProductChildrenFragment[] found = new ListProductChildrenFragment[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ListProductChildrenFragment && f.getView() != null
                        && id.equals(f.getArguments().getString("id"))) found[0] = (ListProductChildrenFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aTurnedProductListKeepsOneList() {
        StartScreenActivity home = startApp();
        home.findViewById(R.id.buttonListProduct).performClick();
        // The activity is built from the intent the home click started, then recreated as on a
        // rotation. The fragment count must stay at one, so a second list added beside the
        // restored one fails the test.
        ActivityController<ListProductActivity> controller =
                Robolectric.buildActivity(ListProductActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Both waitFor calls with an always-true condition are made only for their waiting, once
        // before the recreate and once after it.
        waitFor(() -> true);
        controller.recreate();
        waitFor(() -> true);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ListProductFragment).count());
    }

    private ListProductActivity openProductList() {
        StartScreenActivity home = startApp();
        home.findViewById(R.id.buttonListProduct).performClick();
        return follow(home, ListProductActivity.class);
    }

    @Test
    public void productListTabsFollowTheFilter() {
        ListProductActivity activity = openProductList();
        TabLayout tabs = activity.findViewById(R.id.tabsListProduct);
        // Before any filter every category has a tab, 17 in all. The page with id 0 lists 18
        // products and the page with id 1 lists 11.
        assertEquals(17, tabs.getTabCount());
        rows(page(activity, "0").getView(), R.id.listProduct, 18);
        rows(page(activity, "1").getView(), R.id.listProduct, 11);

        activity.findViewById(R.id.buttonFilter).performClick();
        View filter = top(activity, ListProductFilterFragment.class).getView();
        // Clicking checkBoxAll and then checkBoxBeauty, and leaving the filter with back, narrows
        // the tabs to two, the second labelled object_beauty.
        filter.findViewById(R.id.checkBoxAll).performClick();
        filter.findViewById(R.id.checkBoxBeauty).performClick();
        activity.onBackPressed();
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(string(R.string.object_beauty), tabs.getTabAt(1).getText().toString());
        // Two tabs fit the screen: they are stretched over it.
        waitFor(() -> tabs.getTabMode() == TabLayout.MODE_FIXED);
        // The selected second tab's page has the id argument 8 and three products.
        tabs.getTabAt(1).select();
        rows(page(activity, "8").getView(), R.id.listProduct, 3);
    }

    /** Twenty grocery kiosks, each with a bottle of water. */
    private void addKiosks() {
        // Shops 100 to 119 each get one item with the same id. The item category 7 puts the waters
        // on the page with id 1, as the later counts show: 11 seeded rows there plus 20 waters
        // make 31.
        for (int i = 0; i < 20; i++) {
            Db.Shop s = new Db.Shop();
            s.id = 100 + i;
            s.title = "Kiosk " + i;
            s.address = "Kiosk St " + i;
            s.categoryId = 101;
            api.db.shops.add(s);
            Db.Item item = new Db.Item();
            item.id = 100 + i;
            item.shopId = s.id;
            item.categoryId = 7;
            item.title = "Water " + i;
            api.db.items.add(item);
        }
    }

    @Test
    public void productListIsPaged() {
        addKiosks();
        View all = page(openProductList(), "0").getView();
        // The first page holds 20 shops: the 18 products of the five seeded ones and 15 more.
        rows(all, R.id.listProduct, 33);
        ((RecyclerView) all.findViewById(R.id.listProduct)).scrollToPosition(32);
        // Scrolling to row 32, the last one, loads the second page. The remaining five waters make
        // 38, which is all 18 seeded products plus all 20 waters.
        rows(all, R.id.listProduct, 38);
    }

    @Test
    public void productListPagesAreAskedForAgainAfterALostConnection() {
        addKiosks();
        ListProductActivity activity = openProductList();
        View food = page(activity, "1").getView();
        // The page with id 1 shows 28 rows on its first page and 31 in full, its 11 seeded
        // products plus the 20 waters.
        rows(food, R.id.listProduct, 28);
        // The page with id 0 goes from 33 rows to 38 through StoreTest.pageFailsThenLoads. The
        // second tab is selected again before the same check runs on the other page.
        pageFailsThenLoads(api, page(activity, "0").getView(), R.id.listProduct, 33, 38);
        ((TabLayout) activity.findViewById(R.id.tabsListProduct)).getTabAt(1).select();
        pageFailsThenLoads(api, food, R.id.listProduct, 28, 31);
    }

    @Test
    public void productReviewsPageIsAskedForAgainAfterALostConnection() {
        // 25 reviews by user 2 on item 12 give a first page of 20 and a full list of 25. Each gets
        // its own date, rising with i.
        for (int i = 0; i < 25; i++) {
            Db.Review r = new Db.Review();
            r.id = 100 + i;
            r.userId = 2;
            r.type = "shop_item";
            r.targetId = 12;
            r.rating = 4;
            r.description = "Review " + i;
            r.date = 1700000000L + i;
            api.db.reviews.add(r);
        }
        ProductDetailFragment product = openProduct("Smartphone");
        product.getView().findViewById(R.id.layoutReviewsProduct).performClick();
        ReviewsProductFragment reviews = top(product.getActivity(), ReviewsProductFragment.class);
        pageFailsThenLoads(api, reviews.getView(), R.id.listReviewsProduct, 20, 25);
    }
}
