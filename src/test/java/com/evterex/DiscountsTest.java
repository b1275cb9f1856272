/*
 * Drives the discounts screens against the stub API's database. openDiscounts signs in, starts the
 * app, taps the discounts tile and waits until the list holds the expected number of rows. Each
 * test then reads views through top(), which returns the fragment currently shown in
 * R.id.container. The first test checks the list rows and then the detail opened by tapping one of
 * them. The second edits api.db before opening, so that a store card carries a barcode of only
 * five digits.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.fragments.DiscountDetailFragment;
import com.evterex.fragments.DiscountsFragment;

import org.junit.Test;


/** The user's discounts (home tile, DiscountsFragment) and a discount's card (DiscountDetailFragment). */
public class DiscountsTest extends ApiTest {

    /**
     * Set by openDiscounts, and read by top(), so top() only works after a list has been opened.
     */
    private StartScreenActivity activity;

    @Test
    public void discountsListTheUsersCardsAndTheDetailDrawsTheCardsBarcode() {
        // Three rows: row 0 is the user's own card, and rows 1 and 2 are store discounts in the
        // order asserted below.
        RecyclerView list = openDiscounts(3);
        View myCard = list.getChildAt(0);
        // The barcode text puts one space between digits, so thirteen digits read as 25
        // characters.
        assertEquals("2 0 0 0 0 0 0 0 0 0 0 1 5", text(myCard, R.id.textMyBarcode));
        // The barcode bitmap is 600 pixels wide, in the list row and on the detail screen alike.
        assertEquals(600, bitmapWidth(myCard.findViewById(R.id.imageMyBarcode)));
        assertEquals("Fresh Market|Fresh Market card 5%", text(list.getChildAt(1), R.id.nameStoreDiscount)
                + "|" + text(list.getChildAt(1), R.id.percentDiscount));
        assertEquals("TechPoint", text(list.getChildAt(2), R.id.nameStoreDiscount));
        // The new-badge shows on the first store card but not on the second.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageNewDiscount).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.imageNewDiscount).getVisibility());

        list.getChildAt(1).performClick();
        // The click brings up DiscountDetailFragment later, not within the click, so the wait
        // needs both the type and a created view before fields are read.
        waitFor(() -> top() instanceof DiscountDetailFragment && top().getView() != null);
        View detail = top().getView();
        assertEquals("Fresh Market", text(detail, R.id.nameStoreDiscountDetail));
        assertEquals("Bauman St 12, Kazan", text(detail, R.id.addressDiscountDetail));
        assertEquals("4 6 0 1 0 0 0 0 0 0 0 1 2", text(detail, R.id.textBarcodeDetail));
        assertEquals(600, bitmapWidth(detail.findViewById(R.id.imageBarcodeDetail)));
        // Opening the detail clears isNew on the first discount in api.db after the screen shows,
        // which is why this waits instead of asserting once.
        waitFor(() -> !api.db.discounts.get(0).isNew);
    }

    @Test
    public void aCardWhoseBarcodeIsNoEan13ShowsItsDigitsWithoutBars() {
        // Removing the discount with id 1 leaves two rows, so openDiscounts is told 2. The first
        // remaining discount gets the short barcode.
        api.db.discounts.removeIf(d -> d.id == 1);
        api.db.discounts.get(0).barcode = "12345";
        RecyclerView list = openDiscounts(2);
        list.getChildAt(1).performClick();
        waitFor(() -> top() instanceof DiscountDetailFragment && top().getView() != null);
        assertEquals("1 2 3 4 5", text(top().getView(), R.id.textBarcodeDetail));
        // No bars are drawn, so the image has no drawable at all, and bitmapWidth could not be
        // used here.
        assertNull(((ImageView) top().getView().findViewById(R.id.imageBarcodeDetail)).getDrawable());
    }

    private RecyclerView openDiscounts(int rows) {
        signIn();
        activity = startApp();
        activity.findViewById(R.id.buttonDiscount).performClick();
        waitFor(() -> top() instanceof DiscountsFragment && top().getView() != null);
        RecyclerView list = top().getView().findViewById(R.id.listDiscounts);
        // The rows are read by getChildAt, so the wait covers both the adapter being set and the
        // rows being laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    private Fragment top() {
        // findFragmentById returns the fragment most recently added to the container, which is the
        // screen on show.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int bitmapWidth(ImageView image) {
        // This throws unless the drawable is a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
