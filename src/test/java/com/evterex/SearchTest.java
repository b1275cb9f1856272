/*
 * Drives the search screen end to end under Robolectric. Each test either types text on the home
 * screen or opens search from favourite stores or sales, takes the intent that screen started,
 * builds SearchActivity from it, waits for the asynchronous API answers and then checks what each
 * of the five tab fragments shows. The shared helpers work together: find locates a tab fragment
 * by class, rows and texts collect the visible texts of adapter rows by walking their views
 * depth-first, row scrolls a row into view, and opens taps a row, checks which detail fragment and
 * id it opened, then goes back. Results come from the seeded api.db, which teaLists extends before
 * searching. The system property evterex.api decides where the app sends its requests, and the
 * failure tests change it.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evterex.fragments.HelpFragment;
import com.evterex.fragments.MapSearchCategorySelectedFragment;
import com.evterex.fragments.ProductDetailFragment;
import com.evterex.fragments.SaleDetailFragment;
import com.evterex.fragments.SearchAllFragment;
import com.evterex.fragments.SearchCategoryFragment;
import com.evterex.fragments.SearchFragment;
import com.evterex.fragments.SearchProductsFragment;
import com.evterex.fragments.SearchSalesFragment;
import com.evterex.fragments.SearchStoresFragment;
import com.evterex.fragments.StartFragment;
import com.evterex.fragments.StoreDetailFragment;
import com.evterex.fragments.StoreWithSalesFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.stub.api.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The search screen, opened from the home screen's search field, and its five tabs. */
public class SearchTest extends ApiTest {

    /** Types the text on the home screen, taps search and follows the intent to the search screen. */
    private SearchActivity search(String text) {
        // Only the activity is kept; tests that must recreate the screen later use searchScreen
        // and keep the controller instead.
        return searchScreen(text).get();
    }

    /** As search, giving the controller that can recreate the screen. */
    private ActivityController<SearchActivity> searchScreen(String text) {
        // The session is initialized against the test application and the search-help flag is set
        // before startApp, so both are in place when the screens first read them.
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        SessionManager.setSearchHelp(true);
        StartScreenActivity home = startApp();
        EditText field = home.findViewById(R.id.editTextSearch);
        field.setText(text);
        home.findViewById(R.id.searchButton).performClick();
        // The tap must empty the home field; the typed text reaches the search screen only through
        // the intent taken next.
        assertEquals("", field.getText().toString());
        // The shadow hands back the intent the home screen started, and that intent is replayed
        // into a new SearchActivity; setup() takes it through create, start and resume.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /**
     * Returns the first fragment of the given class among the activity manager's top-level
     * fragments. Fragments in child managers are not searched. A missing fragment fails the test
     * with the class's simple name.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(SearchActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The texts of every row the list's adapter shows. */
    static List<String> rows(ViewGroup list, ListAdapter adapter) {
        // The result is empty when the adapter is null, so a tab whose results have not arrived
        // gives no rows instead of throwing.
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is inflated anew with a null convertView. This leaves the list's own
            // on-screen children untouched and also covers rows that are scrolled out of view.
            texts(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped together with all
     * its children, so INVISIBLE and GONE texts are left out. Non-empty TextView texts are
     * appended in child order. Example: a category row with the name Dairy above the line Found in
     * 2 stores adds those two strings in that order.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Scrolls the row into view and gives its view. */
    static View row(ListView list, int position) {
        // setSelection only requests the scroll. The wait lets layout run until the position lies
        // between the first and last visible rows.
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // The child index is relative to the first visible row: position 4 with row 3 first
        // visible gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Scrolls the row into view and taps it, as a finger on the list does. */
    static void clickRow(ListView list, int position) {
        // The tap goes through the list's item-click listener with the row's view, position and
        // adapter id, the same path a finger tap takes.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // The condition is always true, so this call only gives the click's queued work a chance
        // to run before the caller inspects the screen.
        waitFor(() -> true);
    }

    /** Taps the row, checks the screen it opens and the object it opens, and goes back. */
    private static void opens(SearchActivity screen, ListView list, int position, Class<?> detail, String key, String id) {
        clickRow(list, position);
        // HomeTest.top gives the topmost fragment. Its class shows which detail screen opened, and
        // its argument under key shows which object.
        Fragment top = HomeTest.top(screen);
        assertEquals(detail, top.getClass());
        assertEquals(id, top.getArguments().getString(key));
        screen.onBackPressed();
        // Waiting for a different top fragment after Back keeps the next tap from landing while
        // the detail is still shown.
        waitFor(() -> HomeTest.top(screen) != top);
    }

    /**
     * The tab fragment must already have created its view; before that, getView() returns null.
     */
    private static <T extends Fragment> View tab(SearchActivity screen, Class<T> type, int id) {
        return find(screen, type).getView().findViewById(id);
    }

    /**
     * A signed-in user searches for ry. All five tabs must fill, and the basket badge must show
     * the one entry already saved.
     */
    @Test
    public void typedTextFillsEveryTab() {
        signIn();
        SearchActivity screen = search("ry");
        ListView products = (ListView) tab(screen, SearchProductsFragment.class, R.id.searchListProducts);
        ListView stores = (ListView) tab(screen, SearchStoresFragment.class, R.id.searchListStores);
        ListView sales = (ListView) tab(screen, SearchSalesFragment.class, R.id.searchListSales);
        ListView categories = (ListView) tab(screen, SearchCategoryFragment.class, R.id.searchListCategory);
        StickyListHeadersListView all = (StickyListHeadersListView) tab(screen, SearchAllFragment.class, R.id.searchListAll);
        TextView basket = screen.findViewById(R.id.countObjectBasket);
        // The five adapters and the badge come from separate answers that can arrive in any order,
        // so every one of them is awaited before the first assertion.
        waitFor(() -> products.getAdapter() != null && stores.getAdapter() != null && sales.getAdapter() != null
                && categories.getAdapter() != null && all.getAdapter() != null && "1".contentEquals(basket.getText()));

        assertEquals("ry", ((EditText) screen.findViewById(R.id.textSearch)).getText().toString());
        List<String> productRows = rows(products, products.getAdapter());
        assertTrue(productRows.toString(), productRows.containsAll(List.of("Rye bread /pcs", "Home delivery /order", "Yogurt strawberry /pcs")));
        // containsAll together with a count of 3 proves that exactly those three products match,
        // whatever order the adapter gives them in.
        assertEquals(3, products.getAdapter().getCount());
        // A store row yields its title and then its address.
        assertEquals(List.of("Corner Bakery Cafe", "Kremlin St 5, Kazan"), rows(stores, stores.getAdapter()));
        assertEquals(1, sales.getAdapter().getCount());
        assertEquals("Milk week: -20% on dairy", rows(sales, sales.getAdapter()).get(0));
        // Each category row yields its name followed by a found-in line with its store count.
        assertEquals(List.of("Dairy", "Found in 2 stores", "Bakery", "Found in 2 stores", "Delivery", "Found in 1 stores"),
                rows(categories, categories.getAdapter()));
        // The All tab: 3 products, 1 store, 1 sale and 3 categories under the four headers.
        assertEquals(8, all.getAdapter().getCount());
        // getHeaderView is asked for each position, so a section's header text repeats once for
        // every row under it. The counts 3, 1, 1 and 3 give the eight strings below.
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            texts(all.getAdapter().getHeaderView(i, null, all), headers);
        }
        assertEquals(List.of("Products - 3", "Products - 3", "Products - 3", "Stores - 1", "Sales - 1",
                "Categories - 3", "Categories - 3", "Categories - 3"), headers);
    }

    /**
     * In the All tab, a section header opens its own tab, and every list's rows open the matching
     * detail screen with the row's id.
     */
    @Test
    public void headersOpenTheirTabsAndRowsTheirDetails() {
        signIn();
        SearchActivity screen = search("ry");
        StickyListHeadersListView all = (StickyListHeadersListView) tab(screen, SearchAllFragment.class, R.id.searchListAll);
        ListView products = (ListView) tab(screen, SearchProductsFragment.class, R.id.searchListProducts);
        ListView stores = (ListView) tab(screen, SearchStoresFragment.class, R.id.searchListStores);
        ListView sales = (ListView) tab(screen, SearchSalesFragment.class, R.id.searchListSales);
        ListView categories = (ListView) tab(screen, SearchCategoryFragment.class, R.id.searchListCategory);
        waitFor(() -> all.getAdapter() != null && products.getAdapter() != null && stores.getAdapter() != null
                && sales.getAdapter() != null && categories.getAdapter() != null);

        // The sticky list wraps a plain ListView. Scrolls and taps go to that inner list, whose
        // children are WrapperViews that carry the section header together with the row.
        ListView allRows = all.getWrappedList();
        // Position 3 is the only store row. Once it is the first visible row, its WrapperView
        // carries the Stores header.
        allRows.setSelection(3);
        waitFor(() -> allRows.getFirstVisiblePosition() == 3);
        View storesHeader = ((se.emilsjolander.stickylistheaders.WrapperView) allRows.getChildAt(0)).getHeader();
        assertEquals("Stores - 1", ((TextView) storesHeader).getText().toString());
        storesHeader.performClick();
        // Page 2 of the pager is the stores tab, the same page a search opened from favourite
        // stores starts on.
        waitFor(() -> ((ViewPager) screen.findViewById(R.id.viewpagerSearch)).getCurrentItem() == 2);

        // All-tab positions follow the header order: 0 to 2 are products, 3 the store, 4 the sale
        // and 5 to 7 the categories. Position 0 is Rye bread, whose basket entry is shop_item 3.
        opens(screen, allRows, 0, ProductDetailFragment.class, "product_id", "3");
        opens(screen, allRows, 3, StoreDetailFragment.class, "shop_id", "2");
        opens(screen, allRows, 4, SaleDetailFragment.class, "id", "1");
        opens(screen, allRows, 5, MapSearchCategorySelectedFragment.class, "category_id", "5");
        // Products row 1 is Home delivery, which the basket test saves as shop_item 5.
        opens(screen, products, 1, ProductDetailFragment.class, "product_id", "5");
        opens(screen, stores, 0, StoreDetailFragment.class, "shop_id", "2");
        opens(screen, sales, 0, SaleDetailFragment.class, "id", "1");
        // Categories row 2 is Delivery, the third category in the order checked above.
        opens(screen, categories, 2, MapSearchCategorySelectedFragment.class, "category_id", "303");
    }

    /** 25 products, shops and sales with "Tea" in their titles, searched for: their three lists. */
    private ListView[] teaLists() {
        // Each n from 1 to 25 adds a product, a shop and a campaign, all with id 100 + n. For n =
        // 25 that gives id 125 and titles ending in 25. Every title contains Tea, so a search for
        // tea matches all 75.
        for (int n = 1; n <= 25; n++) {
            Db.Item item = new Db.Item();
            item.id = 100 + n;
            item.shopId = 1;
            item.categoryId = 7;
            item.title = "Tea " + n;
            item.uom = "pcs";
            api.db.items.add(item);
            Db.Shop shop = new Db.Shop();
            shop.id = 100 + n;
            shop.categoryId = 102;
            shop.title = "Tea house " + n;
            shop.address = "Tea St " + n;
            api.db.shops.add(shop);
            Db.Campaign sale = new Db.Campaign();
            sale.id = 100 + n;
            sale.shopId = 1;
            sale.title = "Tea sale " + n;
            sale.fromDay = -1;
            sale.toDay = 5;
            api.db.campaigns.add(sale);
        }
        // The rows go into api.db before the search, because the results are requested while the
        // screen is set up.
        SearchActivity screen = search("tea");
        return new ListView[]{(ListView) tab(screen, SearchProductsFragment.class, R.id.searchListProducts),
                (ListView) tab(screen, SearchStoresFragment.class, R.id.searchListStores),
                (ListView) tab(screen, SearchSalesFragment.class, R.id.searchListSales)};
    }

    /**
     * The first answer leaves out row 25 of each list. Scrolling its last loaded row into view
     * requests the next page, after which the list holds all 25 rows and row 25 appears.
     */
    @Test
    public void laterPagesLoadWhenTheApiReportsMore() {
        ListView[] lists = teaLists();
        String[] last = {"Tea 25 /pcs", "Tea house 25", "Tea sale 25"};
        for (int i = 0; i < lists.length; i++) {
            ListView list = lists[i];
            waitFor(() -> list.getAdapter() != null);
            assertFalse(rows(list, list.getAdapter()).contains(last[i]));
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> list.getAdapter().getCount() == 25);
            assertTrue(rows(list, list.getAdapter()).contains(last[i]));
        }
    }

    @Test
    public void tooShortTextIsRefusedAndNothingFoundShown() {
        StartScreenActivity home = startApp();
        EditText field = home.findViewById(R.id.editTextSearch);
        // Both the empty text and a single letter padded with spaces are refused, so the spaces do
        // not count toward the length.
        for (String text : new String[]{"", " a "}) {
            field.setText(text);
            home.findViewById(R.id.searchButton).performClick();
            assertEquals(HomeTest.text(R.string.refine_search), ShadowToast.getTextOfLatestToast());
            // Every started intent is drained. None may open SearchActivity, but other activities
            // the home screen starts are let through.
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
                assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(SearchActivity.class.getName()));
            }
        }

        // No signIn here, so this search runs as a guest.
        SearchActivity screen = search("milk");
        // A guest has no basket: no count is asked for, and the basket asks to sign in.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.countObjectBasket).getVisibility());
        screen.findViewById(R.id.basket).performClick();
        // The dialog's title is the basket string, which shows that the tap opened a dialog and
        // not the basket.
        assertEquals(HomeTest.text(R.string.basket), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        ListView products = (ListView) tab(screen, SearchProductsFragment.class, R.id.searchListProducts);
        waitFor(() -> products.getAdapter() != null);
        EditText input = screen.findViewById(R.id.textSearch);
        // A too-short query typed on the search screen itself gets the same toast, and the earlier
        // product results stay attached.
        input.setText(" b ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(HomeTest.text(R.string.refine_search), ShadowToast.getTextOfLatestToast());
        assertTrue(products.isAttachedToWindow());

        ViewPager pager = screen.findViewById(R.id.viewpagerSearch);
        // With page 2 current, a new query must not move the pager back to another page.
        pager.setCurrentItem(2);
        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, pager.getCurrentItem());
        View[] empty = {tab(screen, SearchAllFragment.class, R.id.textSearchIsEmpty),
                tab(screen, SearchProductsFragment.class, R.id.textSearchIsEmpty),
                tab(screen, SearchStoresFragment.class, R.id.textSearchIsEmpty),
                tab(screen, SearchSalesFragment.class, R.id.textSearchIsEmpty),
                tab(screen, SearchCategoryFragment.class, R.id.textSearchIsEmpty)};
        // zzz matches nothing, so each of the five tabs shows its empty text, the stores map
        // button is gone, and the product list leaves the window.
        waitFor(() -> Arrays.stream(empty).allMatch(v -> v.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, tab(screen, SearchStoresFragment.class, R.id.searchStoresOpenMap).getVisibility());
        assertFalse(products.isAttachedToWindow());
    }

    @Test
    public void searchScreenDrawerOpensHelpAndHome() {
        SearchActivity screen = search("milk");
        Fragment search = find(screen, SearchFragment.class);
        // Help is shown above the search fragment, which is only hidden. Back therefore shows the
        // same instance again.
        screen.findViewById(R.id.layoutHelp).performClick();
        waitFor(() -> HomeTest.top(screen) instanceof HelpFragment);
        assertTrue(search.isHidden());
        screen.onBackPressed();
        waitFor(() -> !search.isHidden());

        screen.findViewById(R.id.buyerHome).performClick();
        // 400 ms of wall time passes before the started intent is read, giving the home button's
        // launch time to happen.
        long due = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > due);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP means the existing home screen is brought back and the
        // activities above it are closed.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void searchOpenedFromFavouritesOrSalesStartsOnItsTab() {
        signIn();
        SessionManager.setSearchHelp(true);
        StartScreenActivity home = startApp();
        home.findViewById(R.id.buyerFavoriteStore).performClick();
        waitFor(() -> HomeTest.top(home) instanceof StoresFavoritesFragment);
        HomeTest.top(home).getView().findViewById(R.id.buttonSearchStores).performClick();
        // The search screen is built from the intent that the favourites screen's search button
        // started.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpagerSearch);
        ListView stores = (ListView) tab(screen, SearchStoresFragment.class, R.id.searchListStores);
        waitFor(() -> pager.getCurrentItem() == 2);
        // No text yet: nothing is asked for.
        assertEquals(null, stores.getAdapter());
        // With no text the stores tab sends no request, so its list has no adapter and its
        // progress bar stays gone.
        assertEquals(View.GONE, tab(screen, SearchStoresFragment.class, R.id.barSearchStores).getVisibility());

        EditText input = screen.findViewById(R.id.textSearch);
        input.setText("bakery");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list is looked up again after the search instead of reusing the reference taken
        // before it.
        ListView found = (ListView) tab(screen, SearchStoresFragment.class, R.id.searchListStores);
        waitFor(() -> found.getAdapter() != null);
        // A query typed on the stores tab keeps the pager on that tab.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of("Corner Bakery Cafe", "Kremlin St 5, Kazan"), rows(found, found.getAdapter()));

        // Back from favourites returns to the start fragment. The sales button there leads to a
        // search that opens on page 3.
        home.onBackPressed();
        waitFor(() -> HomeTest.top(home) instanceof StartFragment);
        home.findViewById(R.id.imageButtonSale).performClick();
        waitFor(() -> HomeTest.top(home) instanceof StoreWithSalesFragment);
        HomeTest.top(home).getView().findViewById(R.id.searchStore).performClick();
        SearchActivity sales = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager salesPager = sales.findViewById(R.id.viewpagerSearch);
        waitFor(() -> salesPager.getCurrentItem() == 3);
    }

    @Test
    public void rowsAddToTheBasketAndItsBadgeFollows() {
        signIn();
        SearchActivity screen = search("ry");
        ListView products = (ListView) tab(screen, SearchProductsFragment.class, R.id.searchListProducts);
        StickyListHeadersListView all = (StickyListHeadersListView) tab(screen, SearchAllFragment.class, R.id.searchListAll);
        TextView badge = screen.findViewById(R.id.countObjectBasket);
        // The badge starts at 1 because Rye bread is already saved, and it is the first entry in
        // the list checked below.
        waitFor(() -> products.getAdapter() != null && all.getAdapter() != null && "1".contentEquals(badge.getText()));

        // Row 1 is Home delivery. Its add button saves it, the badge rises to 2, and a toast names
        // the item.
        row(products, 1).findViewById(R.id.addShoppingListSearchProduct).performClick();
        waitFor(() -> "2".contentEquals(badge.getText()));
        assertEquals("Home delivery " + HomeTest.text(R.string.added_to_cart), ShadowToast.getTextOfLatestToast());
        // All-tab position 4 is the sale row, and its own add button saves a marketing_campaign
        // entry.
        row(all.getWrappedList(), 4).findViewById(R.id.addShoppingListSearchSales).performClick();
        waitFor(() -> "3".contentEquals(badge.getText()));
        List<String> saved = new ArrayList<>();
        api.db.basket.forEach(b -> saved.add(b.itemType + " " + b.itemId));
        // The expected order is the entry that was already saved, then the product, then the sale.
        assertEquals(List.of("shop_item 3", "shop_item 5", "marketing_campaign 1"), saved);

        // Rye bread is in the basket already: the API's 422 message is shown.
        row(all.getWrappedList(), 0).findViewById(R.id.addShoppingListSearchProduct).performClick();
        waitFor(() -> "This item has already been saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused add leaves the basket at 3 entries.
        assertEquals(3, api.db.basket.size());
    }

    @Test
    public void turnedSearchScreenKeepsOneSearch() {
        ActivityController<SearchActivity> controller = searchScreen("milk");
        // The screen is turned: the activity is built anew from its saved state.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        SearchActivity screen = controller.configurationChange(turned).get();
        waitFor(() -> true);
        // After recreation both the container and the manager must hold a single search; adding it
        // again on restore would make either count 2.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.container)).getChildCount());
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchFragment).count());
    }

    @Test
    public void failedSearchHidesEveryTabsSpinner() {
        // The API property is pointed at port 1 of the local host before the screen starts, so
        // every request the search sends fails.
        System.setProperty("evterex.api", "http://127.0.0.1:1");
        SearchActivity screen = search("milk");
        View[] bars = {tab(screen, SearchAllFragment.class, R.id.barSearchAll),
                tab(screen, SearchProductsFragment.class, R.id.barSearchProducts),
                tab(screen, SearchStoresFragment.class, R.id.barSearchStores),
                tab(screen, SearchSalesFragment.class, R.id.barSearchSales)};
        // Each checked tab's progress bar must end GONE even though its request failed, and a
        // SweetAlertDialog must appear.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && Arrays.stream(bars).allMatch(v -> v.getVisibility() == View.GONE));
        assertEquals(HomeTest.text(R.string.error_network), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    @Test
    public void failedLaterPageIsAskedForAgainOnTheNextScroll() {
        ListView[] lists = teaLists();
        String[] last = {"Tea 25 /pcs", "Tea house 25", "Tea sale 25"};
        for (int i = 0; i < lists.length; i++) {
            ListView list = lists[i];
            waitFor(() -> list.getAdapter() != null);
            // The connection is lost while the second page is asked for.
            System.setProperty("evterex.api", "http://127.0.0.1:1");
            // Scrolling to the end requests page two from the broken address. Once the error
            // dialog shows, the working port from api.port() is restored and the dialog is
            // cancelled, and page one still lacks row 25.
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing());
            System.setProperty("evterex.api", "http://127.0.0.1:" + api.port());
            ShadowDialog.getLatestDialog().cancel();
            assertFalse(rows(list, list.getAdapter()).contains(last[i]));

            // Scrolling up and down again brings the page that failed.
            list.setSelection(0);
            // The list first returns to the top, so reaching the end again sends a new request for
            // the page that failed.
            waitFor(() -> list.getFirstVisiblePosition() == 0);
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> list.getAdapter().getCount() == 25);
            assertTrue(rows(list, list.getAdapter()).contains(last[i]));
        }
    }

    @Test
    public void tabsShowTheirResultsAgainWhenTheirViewReturns() {
        signIn();
        SearchActivity screen = search("ry");
        List<Class<? extends Fragment>> types = List.of(SearchProductsFragment.class, SearchStoresFragment.class, SearchSalesFragment.class);
        int[] listIds = {R.id.searchListProducts, R.id.searchListStores, R.id.searchListSales};
        int[] mapIds = {R.id.searchProductsOpenMap, R.id.searchStoresOpenMap, R.id.searchSalesOpenMap};
        for (int i = 0; i < types.size(); i++) {
            Fragment page = find(screen, types.get(i));
            ListView before = (ListView) page.getView().findViewById(listIds[i]);
            waitFor(() -> before.getAdapter() != null);
            List<String> shown = rows(before, before.getAdapter());

            // Its view goes with a transaction on the back stack and comes back on Back.
            screen.getSupportFragmentManager().beginTransaction().detach(page).addToBackStack(null).commit();
            // detach destroys the fragment's view but keeps the fragment. Back pops the
            // transaction and attaches it again, which creates a new view.
            waitFor(() -> page.getView() == null);
            screen.onBackPressed();
            waitFor(() -> page.getView() != null);

            ListView after = (ListView) page.getView().findViewById(listIds[i]);
            // The new ListView must show the same rows without a new search being typed, and the
            // tab's open-map button must be visible again.
            assertTrue(after != before);
            assertEquals(shown, rows(after, after.getAdapter()));
            assertEquals(View.VISIBLE, page.getView().findViewById(mapIds[i]).getVisibility());
        }
    }
}
