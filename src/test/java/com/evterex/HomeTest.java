/*
 * Tests the home screen, StartScreenActivity, through its tiles, the drawer, the badge counts,
 * help pages and the one-time help overlays. top returns the last fragment the manager holds, and
 * text reads an app string to compare with what the screens show. drawn repeats a wait while
 * drawing the window each time, which drawerRow needs so that the drawer can slide open and shut.
 * launch keeps the ActivityController, so that a test can recreate the activity as a rotation
 * does. The rotation tests check that only one start screen exists afterwards and that the network
 * error dialog is shown again.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evterex.fragments.BasketFragment;
import com.evterex.fragments.DiscountsFragment;
import com.evterex.fragments.HelpDetailFragment;
import com.evterex.fragments.HelpFragment;
import com.evterex.fragments.HistoryFragment;
import com.evterex.fragments.MapOverallFragment;
import com.evterex.fragments.ObjectFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StartFragment;
import com.evterex.fragments.StoreWithSalesFragment;
import com.evterex.fragments.StoresFavoritesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The home screen: its tiles, badges, drawer, help and the help overlays. */
public class HomeTest extends ApiTest {

    /**
     * The last entry of getFragments is taken as the screen on top, so this throws on a manager
     * without fragments.
     */
    static Fragment top(FragmentActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    static String text(int id) {
        // Lets the tests compare with string resources instead of fixing their wording in the
        // test.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the drawer with the menu button and taps a row of it. */
    private static void drawerRow(StartScreenActivity home, int row) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.menuButton).performClick();
        // The menu button starts the slide; drawn keeps drawing until the drawer reports itself
        // fully open.
        drawn(home, () -> drawer.isDrawerOpen(GravityCompat.START));
        home.findViewById(row).performClick();
        // Tapping a row closes the drawer, and the wait lasts until no part of it is visible.
        drawn(home, () -> !drawer.isDrawerVisible(GravityCompat.START));
        // After that, 400 ms more of wall-clock time pass through waitFor before the caller checks
        // the screen.
        long due = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > due);
    }

    /** Waits as waitFor does, drawing the window each time as the screen's frames would (the drawer slides as it draws). */
    static void drawn(FragmentActivity activity, BooleanSupplier condition) {
        waitFor(() -> {
            // A Canvas without a bitmap still runs every view's draw code, which is what moves the
            // drawer.
            activity.getWindow().getDecorView().draw(new Canvas());
            return condition.getAsBoolean();
        });
    }

    @Test
    public void tilesOpenTheirScreens() {
        signIn();
        StartScreenActivity home = startApp();
        // Tiles and expected screens are paired by index.
        int[] tiles = {R.id.buttonMap, R.id.buttonObject, R.id.buttonDiscount, R.id.imageButtonSale, R.id.imageButtonShoppingList};
        Class<?>[] screens = {MapOverallFragment.class, ObjectFragment.class, DiscountsFragment.class,
                StoreWithSalesFragment.class, BasketFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            // A condition that holds at once: the wait gives the transaction started by the click
            // its turn before top is read.
            waitFor(() -> true);
            assertEquals(screens[i], top(home).getClass());
            // Back must return to StartFragment each time, so every tile is tested from the home
            // screen.
            home.onBackPressed();
            waitFor(() -> true);
            assertEquals(StartFragment.class, top(home).getClass());
        }
        home.findViewById(R.id.buttonListProduct).performClick();
        // The product list is an activity of its own, so it is checked among the started intents,
        // not the fragments.
        assertEquals(ListProductActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestIsAskedToSignInAndHasNoFavouritesOrHistory() {
        StartScreenActivity home = startApp();
        // Drains every recorded start, so that later getNextStartedActivity calls see only what
        // the taps start.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the location permission asked for at the start
        }
        // Without signIn the user is a guest: the favourites and history rows are disabled, while
        // settings stays available.
        assertFalse(home.findViewById(R.id.buyerFavoriteStore).isEnabled());
        assertFalse(home.findViewById(R.id.buyerHistory).isEnabled());
        assertTrue(home.findViewById(R.id.buyerSettings).isEnabled());

        home.findViewById(R.id.buttonDiscount).performClick();
        // A guest's tap shows a prompt instead of the screen, and confirming the prompt starts
        // LoginActivity.
        SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.discounts), prompt.getTitleText());
        assertEquals(text(R.string.discount_register), prompt.getContentText());
        prompt.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.imageButtonShoppingList).performClick();
        prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.basket), prompt.getTitleText());
        // Cancelling starts nothing and leaves the start screen on top.
        prompt.getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        waitFor(() -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(StartFragment.class, top(home).getClass());
    }

    @Test
    public void badgesShowTheCountsOfTheApi() {
        signIn();
        SessionManager.setNotification(true); // as LoginActivity does on signing in
        StartScreenActivity home = startApp();
        TextView discounts = home.findViewById(R.id.countDiscounts);
        TextView sales = home.findViewById(R.id.textNewSale);
        // Both badges stay hidden until their counts arrive, so their visibility is waited on
        // before the texts are read.
        waitFor(() -> discounts.getVisibility() == View.VISIBLE && sales.getVisibility() == View.VISIBLE);
        assertEquals("1", discounts.getText().toString());
        // Sales 1, 2, 3 and 5 run; the user has read 2.
        assertEquals("3", sales.getText().toString());
    }

    @Test
    public void badgeErrorsAreShown() {
        // Logs in with a token the stub API refuses, without signIn, so the badge request is
        // answered with the invalid-credentials text as a toast and the discounts badge stays
        // hidden.
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        SessionManager.login("expired-token");
        SessionManager.setNotification(true);
        StartScreenActivity home = startApp();
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, home.findViewById(R.id.countDiscounts).getVisibility());

        // A second app started against a port with no listener shows the network error as a
        // SweetAlertDialog instead of a toast.
        System.setProperty("evterex.api", "http://127.0.0.1:1"); // nothing listens there
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(text(R.string.error_network), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        signIn();
        StartScreenActivity home = startApp();
        int[] rows = {R.id.buyerFavoriteStore, R.id.buyerHistory, R.id.buyerSettings};
        Class<?>[] screens = {StoresFavoritesFragment.class, HistoryFragment.class, SettingsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            // drawerRow returns once the drawer has closed and the row's screen has had time to
            // come up.
            drawerRow(home, rows[i]);
            assertEquals(screens[i], top(home).getClass());
            // A row opened from the drawer takes the place of the one opened before.
            assertEquals(2, home.getSupportFragmentManager().getFragments().size());
        }
        // The home row leaves the start screen as the only fragment.
        drawerRow(home, R.id.buyerHome);
        assertEquals(1, home.getSupportFragmentManager().getFragments().size());
        assertTrue(top(home) instanceof StartFragment);

        drawerRow(home, R.id.connectWithUs);
        // The dialog is found by its fragment tag, because it is not the fragment on top.
        DialogFragment connect = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Connect with us");
        Dialog dialog = connect.getDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new java.util.ArrayList<>();
        // SearchTest.texts adds the dialog's texts to shown.
        SearchTest.texts(dialog.getWindow().getDecorView(), shown);
        assertTrue(shown.contains(text(R.string.layout_a_connect_text)));
        dialog.findViewById(R.id.imageCloseConnectWithUs).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void helpOpensFromTheDrawerWithItsPages() {
        StartScreenActivity home = startApp();
        // Help opens over the start screen, which is only hidden, so the same instance is back on
        // top and shown at the end.
        Fragment start = top(home);
        drawerRow(home, R.id.layoutHelp);
        HelpFragment help = (HelpFragment) top(home);
        assertTrue(start.isHidden());

        help.getView().findViewById(R.id.layoutSearchHelp).performClick();
        waitFor(() -> top(home) instanceof HelpDetailFragment);
        assertEquals(text(R.string.search_help), ((TextView) top(home).getView().findViewById(R.id.textBarHelp)).getText().toString());
        // Only the presence of a background image is checked, not which image it is.
        assertTrue(top(home).getView().findViewById(R.id.imageHelp).getBackground() != null);

        top(home).getView().findViewById(R.id.backButton).performClick();
        // Each back button pops one level: from the page to help, then from help to the start
        // screen.
        waitFor(() -> top(home) == help);
        help.getView().findViewById(R.id.backButton).performClick();
        waitFor(() -> top(home) == start);
        assertFalse(start.isHidden());
    }

    @Test
    public void helpOverlaysShowOnce() {
        // SessionManager is initialized but no one signs in. Both launches share the stored help
        // flags, so the second launch shows no overlays.
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        for (int launch = 0; launch < 2; launch++) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            StartScreenActivity home = Robolectric.buildActivity(StartScreenActivity.class, launcher).setup().get();
            View overlay = home.findViewById(R.id.imageHomeHelp);
            assertEquals(launch == 0 ? View.VISIBLE : View.GONE, overlay.getVisibility());
            // Tapping an overlay hides it, and the second launch shows that this also marks it as
            // seen.
            overlay.performClick();
            assertEquals(View.GONE, overlay.getVisibility());

            ((EditText) home.findViewById(R.id.editTextSearch)).setText("milk");
            home.findViewById(R.id.searchButton).performClick();
            // The search screen is built from the intent the search button started, so its overlay
            // is checked in a real SearchActivity.
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            View searchOverlay = search.findViewById(R.id.imageSearchHelp);
            assertEquals(launch == 0 ? View.VISIBLE : View.GONE, searchOverlay.getVisibility());
            searchOverlay.performClick();
            assertEquals(View.GONE, searchOverlay.getVisibility());
        }
        // After both launches the flags report both overlays as seen.
        assertTrue(SessionManager.getHomeHelp() && SessionManager.getSearchHelp());
    }

    /** The home screen as the launcher starts it, kept in its controller so that it can be recreated. */
    private static ActivityController<StartScreenActivity> launch() {
        SessionManager.initialize(RuntimeEnvironment.getApplication());
        // Marks the home overlay as seen, so it does not cover the screen in the tests that launch
        // through here.
        SessionManager.setHomeHelp(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<StartScreenActivity> home = Robolectric.buildActivity(StartScreenActivity.class, launcher).setup();
        // Lets the work queued during setup run before the controller is handed back.
        waitFor(() -> true);
        return home;
    }

    @Test
    public void aRotatedHomeKeepsOneStartScreen() {
        ActivityController<StartScreenActivity> controller = launch();
        // recreate destroys and rebuilds the activity as a rotation does, while the fragment
        // manager restores the fragments it held.
        controller.recreate();
        StartScreenActivity home = controller.get();
        waitFor(() -> true);
        List<Fragment> starts = new java.util.ArrayList<>();
        // Every fragment is checked, not only the top one, because a second StartFragment could
        // sit under another.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof StartFragment) starts.add(f);
        }
        assertEquals(1, starts.size());
    }

    @Test
    public void theNetworkErrorShowsAgainAfterARotation() {
        signIn();
        SessionManager.setNotification(true);
        // Set before launch, so the badge request at startup fails and brings up the network
        // error.
        System.setProperty("evterex.api", "http://127.0.0.1:1"); // nothing listens there
        ActivityController<StartScreenActivity> controller = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        // The first dialog is kept, so the wait can tell the new dialog of the recreated activity
        // from the old one.
        Dialog first = ShadowDialog.getLatestDialog();
        controller.recreate();
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.error_network), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }
}
