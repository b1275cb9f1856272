/*
 * Tests the favourite-stores screen against the stub API, where a favourite is a Db.SavedShop row
 * in api.db.favourites for user 1. openFavourites signs in, taps the drawer row and waits for the
 * expected number of list rows. swipe fakes a horizontal drag on one row by dispatching touch
 * events straight to the ListView. A swipe takes the row out of the adapter at once and offers an
 * undo in a snackbar that snackbarAction waits for; the change to the stub database is waited for
 * separately. The other tests cover an empty list and an unreachable API, where the progress bar
 * must end hidden either way.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.stub.api.Db;

import org.junit.Test;

import java.time.Duration;

/** Favourite stores (drawer, StoresFavoritesFragment). */
public class FavouriteStoresTest extends ApiTest {

    private StartScreenActivity activity;

    @Test
    public void favouritesAreListedAndASwipeRemovesOneWithUndo() {
        // Adds shop 4 as a second favourite of user 1, so the list shows two rows. The favourite
        // already in api.db is shop 2, as the final asserts show.
        Db.SavedShop techPoint = new Db.SavedShop();
        techPoint.userId = 1;
        techPoint.shopId = 4;
        api.db.favourites.add(techPoint);
        ListView list = openFavourites(2);
        assertEquals("Corner Bakery Cafe|Kremlin St 5, Kazan", text(list.getChildAt(0), R.id.nameStoreFavorite)
                + "|" + text(list.getChildAt(0), R.id.addressStoreFavorite));
        assertEquals("TechPoint", text(list.getChildAt(1), R.id.nameStoreFavorite));

        // A swipe of 150 px to the right on row 0 takes it out of the adapter at once, leaving one
        // row.
        swipe(list, 0, 150);
        View undo = snackbarAction();
        assertEquals(1, list.getAdapter().getCount());
        undo.performClick();
        // Undo puts the row back. The wait also requires the snackbar action to be gone, so that
        // the next snackbarAction call cannot find the old one.
        waitFor(() -> list.getAdapter().getCount() == 2 && top().getView().findViewById(android.support.design.R.id.snackbar_action) == null);

        // A swipe to the left removes a row as well; dx is negative here. Row 1 is TechPoint, shop
        // 4.
        swipe(list, 1, -150);
        snackbarAction();
        // The stub database loses the favourite only some time after the row leaves the list, so
        // this waits. What stays is shop 2.
        waitFor(() -> api.db.favourites.size() == 1);
        assertEquals(2, api.db.favourites.get(0).shopId);
        assertEquals("Corner Bakery Cafe", text(list.getChildAt(0), R.id.nameStoreFavorite));
    }

    @Test
    public void withoutFavouritesTheEmptyTextShows() {
        // With no favourites stored, the empty text must become visible and the spinner must end
        // hidden.
        api.db.favourites.clear();
        signIn();
        activity = startApp();
        activity.findViewById(R.id.buyerFavoriteStore).performClick();
        waitFor(() -> top() instanceof StoresFavoritesFragment && top().getView() != null
                && top().getView().findViewById(R.id.listStoresFavoritesEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top().getView().findViewById(R.id.progressBarStoresFavorites).getVisibility());
    }

    @Test
    public void aLostConnectionStopsTheSpinner() {
        signIn();
        activity = startApp();
        // This is set once the app is running, so the favourites request made by the tap below is
        // the one that fails to connect.
        System.setProperty("evterex.api", "http://127.0.0.1:1"); // nothing listens there
        activity.findViewById(R.id.buyerFavoriteStore).performClick();
        waitFor(() -> top() instanceof StoresFavoritesFragment && top().getView() != null
                && top().getView().findViewById(R.id.progressBarStoresFavorites).getVisibility() == View.GONE);
    }

    private ListView openFavourites(int rows) {
        signIn();
        activity = startApp();
        activity.findViewById(R.id.buyerFavoriteStore).performClick();
        waitFor(() -> top() instanceof StoresFavoritesFragment && top().getView() != null);
        ListView list = top().getView().findViewById(R.id.listStoresFavorites);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A finger on a row: down, moved dx sideways, then up. */
    private static void swipe(ListView list, int position, float dx) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches the middle of the row: half its width across, and its top plus half its height
        // down, in the list's coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move event covers the whole distance, 10 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        // Advances the main looper's clock by 20 ms and runs what is due, so the up event comes
        // later than the move, as in a real drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The up event is stamped with the advanced clock and ends at the moved position.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private View snackbarAction() {
        waitFor(() -> {
            View action = top().getView().findViewById(android.support.design.R.id.snackbar_action);
            // Being found is not enough: the action must also be shown on screen before it is
            // clicked.
            return action != null && action.isShown();
        });
        // Looked up again, because the view found inside the lambda cannot be returned through
        // waitFor.
        return top().getView().findViewById(android.support.design.R.id.snackbar_action);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
