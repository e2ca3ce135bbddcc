/*
 * Walks the app through a new user's first start inside Robolectric with native graphics, printing
 * each screen's visible texts and saving a PNG at every step. It starts the local licence server,
 * accepts the agreement dialog, then waits for the next dialog's positive button to unlock. Next
 * it broadcasts a connected Wi-Fi network and waits for the app to start an activity, which it
 * hands back to Main. The step counter is shared by all calls to show, so screenshots are numbered
 * in the order they are taken.
 */
package rs.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;

import rs.cc.ui.Main;
import server.LicenseServerStub;

/**
 * The start command (see README): runs the app in Robolectric as Android would, against the
 * licence-server stand-in, and walks a new user's first start. Each step prints the visible texts
 * and writes target/screen-N.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Incremented once per show call, giving each printed heading and screenshot file its number.
     */
    private int step;

    @Test
    public void start() throws Exception {
        HttpServer server = LicenseServerStub.start();
        // The server publishes its address in a system property, printed here so the run log shows
        // where the app connected.
        System.out.println("Licence server stand-in: " + System.getProperty(LicenseServerStub.SETTING));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        show(main.get(), "Main started (first start)");

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        show(main.get(), "Agreement accepted");

        // Polls for up to 110 rounds of 100 ms, about 11 seconds, idling the main looper each time
        // so the dialog's countdown can run and enable the positive button.
        for (int i = 0; i < 110 && !ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(main.get(), "10 s later");

        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        Intent exit = null;
        // Waits up to 100 rounds of 50 ms, about 5 seconds, for the app to start an activity after
        // the connectivity broadcast. If none starts, exit stays null and the next line fails.
        for (int i = 0; i < 100 && exit == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("== Network connected: the app started " + exit + " EXIT=" + exit.getBooleanExtra("EXIT", false));
        // Delivers the started intent back to Main as a new intent, the way Android would for a
        // running activity, and then reports whether Main is finishing.
        main.newIntent(exit);
        System.out.println("Main finishing: " + main.get().isFinishing());
        server.stop(0);
    }

    /**
     * Idles first so pending UI work is drawn. It then paints the decor view over a white
     * background and, when a dialog is showing, darkens the picture with a half-transparent black
     * layer and draws the dialog centred on top. The bitmap is at least 1 by 1 because
     * Bitmap.createBitmap rejects zero sizes.
     */
    private void show(Activity activity, String title) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        step++;
        System.out.println("== " + step + ". " + title);
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            System.out.println("-- dialog:");
            printTexts(d);
            canvas.drawColor(0x80000000);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The file is written under target, so that directory must already exist or
        // FileOutputStream throws.
        String file = "target/screen-" + step + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file + ")");
    }

    /**
     * Depth-first walk that skips any subtree not shown and prints each non-empty TextView,
     * marking disabled ones.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText() + (v.isEnabled() ? "" : "  [disabled]"));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
