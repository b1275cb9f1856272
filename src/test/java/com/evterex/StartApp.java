/*
 * Starts the home screen for a signed-in user with notifications on and waits until both count
 * badges are visible, then one more second of wall time. It then draws the window's decor view
 * into an ARGB_8888 bitmap, saves it as a PNG, and writes every shown non-empty text one per line
 * in depth-first view order. The NATIVE graphics mode is what lets Robolectric draw real pixels
 * into the bitmap.
 */
package com.evterex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The start (README): launches StartScreenActivity as the launcher intent does, the seeded user
 * signed in, against the API stand-in, and writes what the home screen shows to target/start-screen.png and .txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ApiTest {

    @Test
    public void start() throws IOException {
        // A returning user: the seeded user signed in, as LoginActivity leaves the session (token,
        // barcode, notifications on), so that the badges show the stand-in's counts (a guest has
        // notifications off, and the home screen asks for no counts), and the help overlay seen.
        signIn();
        SessionManager.setNotification(true);
        StartScreenActivity activity = startApp();
        View discounts = activity.findViewById(R.id.countDiscounts), sales = activity.findViewById(R.id.textNewSale);
        waitFor(() -> discounts.getVisibility() == View.VISIBLE && sales.getVisibility() == View.VISIBLE);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter("target/start-screen.txt")) {
            writeTexts(root, texts);
        }
    }

    private static void writeTexts(View view, PrintWriter out) {
        // isShown requires this view and all its ancestors to be visible, which is stricter than
        // the per-view check in SearchTest.texts.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
