/*
 * Robolectric tests of MainActivity and its helpers: U's confirm and notify dialogs, the caption
 * and side menu, the back button with the fragment back stack and a BackHandler veto, the flashing
 * message icon, menu button visibility, permission-gated onNewInstance and the Progress dialog.
 * Screen reads its required permissions and side-menu switch from static fields in onCreate,
 * because Robolectric creates the activity, so screen() sets them before building. Idling the main
 * looper runs posted work such as dialog callbacks, fragment commits and the flash timer before
 * the asserts.
 */
package cs.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cs.U;
import cs.uilibrary.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static class Screen extends MainActivity {
        /**
         * Static so a Screen built by Robolectric can read them; screen() or the permission test
         * sets them first.
         */
        static String[] perms = new String[0];
        static boolean sideMenu = true;
        /**
         * Counts onNewInstance calls, the sign that the screen has started.
         */
        int newInstances;

        @Override
        protected void onCreate(Bundle state) {
            // Given before super.onCreate; with CAMERA required, the screen has not started when
            // setup() returns.
            setRequiredPermissions(perms);
            super.onCreate(state);
            if (!sideMenu) disableSideMenu();
        }

        @Override
        protected void onNewInstance() {
            newInstances++;
        }
    }

    public static class Page extends Fragment implements BackHandler {
        /**
         * Returned by onBackPressed: false vetoes the press, as the back-stack test shows.
         */
        boolean allowBack = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A bare FrameLayout is enough for the fragment to be shown and put on the back stack.
            return new FrameLayout(getContext());
        }

        @Override
        public boolean onBackPressed() {
            return allowBack;
        }
    }

    private static Screen screen(boolean sideMenu, String... perms) {
        Screen.sideMenu = sideMenu;
        Screen.perms = perms;
        // setup() runs the activity through create, start and resume to a visible screen.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static void idle() {
        // Runs everything posted to the main looper so far, such as dialog click handlers and
        // fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was created from, so icons compare by resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View root, int action) {
        // A touch one pixel in from the left and one pixel above root's bottom, sent through the
        // root view; the side-menu test uses ACTION_UP there.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, root.getHeight() - 1, 0);
        root.getRootView().dispatchTouchEvent(event);
    }

    @Test
    public void confirmAndNotifyRunTheirCallbacks() {
        Screen a = screen(true);
        List<String> ran = new ArrayList<>();
        U.confirm(a, "sure?", () -> ran.add("yes"), () -> ran.add("no"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", shadowOf(dialog).getMessage().toString());
        assertEquals(a.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Only the clicked button's callback runs: this negative click gives "no", the
        // single-handler confirm's positive click "yes", null handlers do nothing, and notify's
        // button "ok".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        U.confirm(a, R.string.yes, () -> ran.add("yes"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        U.confirm(a, "no handlers", null, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        U.notify(a, "done", () -> ran.add("ok"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("no", "yes", "ok"), ran);
        // notify without a callback still shows its message.
        U.notify(a, "plain");
        assertEquals("plain", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void captionAndSideMenu() {
        Screen a = screen(true);
        a.setTitle("Caption");
        assertEquals("Caption", ((TextView) a.findViewById(R.id.lbl_caption)).getText().toString());
        List<Integer> clicked = new ArrayList<>();
        View.OnClickListener handler = v -> clicked.add(v.getId());
        // Items get their string resource as view id, which is why the click below records
        // R.string.no.
        a.addSideMenuItems(0, handler, R.string.yes, R.string.no);
        a.addSideMenuItem(2, 77, "deep", handler);
        LinearLayout menu = a.findViewById(R.id.v_side_menu);
        // The menu holds two views per item, so three items give six children, with the item texts
        // at 0, 2 and 4.
        assertEquals(6, menu.getChildCount());
        TextView deep = (TextView) menu.getChildAt(4);
        // Level 2 indents the item to a left padding of 30 pixels.
        assertEquals(30, deep.getPaddingLeft());
        assertEquals(a.getString(R.string.no), ((TextView) menu.getChildAt(2)).getText().toString());

        assertEquals(View.GONE, menu.getVisibility());
        // With the side menu enabled, the back button opens the menu.
        a.findViewById(R.id.iv_back).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The open menu takes 75% of the screen width.
        assertEquals((int) (0.75f * a.getResources().getDisplayMetrics().widthPixels), menu.getLayoutParams().width);
        menu.getChildAt(2).performClick();
        touch(menu, MotionEvent.ACTION_UP);
        // After the item click and the touch-up on the menu's edge the menu is hidden again.
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(List.of(R.string.no), clicked);

        a.clearSideMenu();
        // clearSideMenu removes every view of the menu.
        assertEquals(0, menu.getChildCount());
    }

    @Test
    public void backModeWithBackStackAndVeto() {
        // Side menu disabled, so the back button acts as back.
        Screen a = screen(false);
        ImageView back = a.findViewById(R.id.iv_back);
        // showBackButton switches the icon between the back arrow and the hamburger.
        a.showBackButton(true);
        assertEquals(R.drawable.ic_menu_back, icon(back));
        a.showBackButton(false);
        assertEquals(R.drawable.custom_hamburger, icon(back));

        Page root = new Page();
        // setFragment puts the root in place with no back-stack entry; showFragment adds one and
        // brings up the back arrow.
        a.setFragment(root);
        Page second = new Page();
        a.showFragment(second);
        idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(R.drawable.ic_menu_back, icon(back));

        second.allowBack = false;
        // With the top Page vetoing, the press leaves the back stack unchanged.
        back.performClick();
        idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());

        second.allowBack = true;
        // Allowed, the press pops back to the root, which is visible again under the hamburger
        // icon.
        back.performClick();
        idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(root.isVisible());
        assertEquals(R.drawable.custom_hamburger, icon(back));

        a.showFragment(new Page());
        a.showFragment(new Page());
        idle();
        Page newRoot = new Page();
        // setFragment on a screen with two stacked entries clears them and shows the new root.
        a.setFragment(newRoot);
        idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(newRoot.isVisible());
    }

    @Test
    public void messageIconFlashesUntilStoppedOrTapped() {
        Screen a = screen(true);
        View msg = a.findViewById(R.id.iv_msg);
        // The icon shows at once and then flips between VISIBLE and INVISIBLE every 300 ms.
        a.startMsgNotification();
        assertEquals(View.VISIBLE, msg.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, msg.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, msg.getVisibility());
        // A tap hides the icon with GONE and stops the flashing, so 900 ms later it is still GONE.
        msg.performClick();
        assertEquals(View.GONE, msg.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, msg.getVisibility());
    }

    @Test
    public void menuIconAndButtonVisibility() {
        Screen a = screen(true);
        ImageView back = a.findViewById(R.id.iv_back);
        // setMenuIcon replaces the back button's drawable; hideMenuButton keeps its space as
        // INVISIBLE and showMenuMenuButton shows it again.
        a.setMenuIcon(R.drawable.ic_ok);
        assertEquals(R.drawable.ic_ok, icon(back));
        a.hideMenuButton();
        assertEquals(View.INVISIBLE, back.getVisibility());
        a.showMenuMenuButton();
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void newInstanceWaitsForPermissions() {
        Screen plain = screen(true);
        // No permissions needed, so onNewInstance ran once during setup.
        assertEquals(1, plain.newInstances);

        Screen.perms = new String[]{Manifest.permission.CAMERA};
        // Built without screen() so the controller is kept for saving this screen's state later.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen gated = controller.get();
        assertEquals(0, gated.newInstances);
        // Granting the result for request code 1000 starts the screen exactly once.
        gated.onRequestPermissionsResult(1000, Screen.perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, gated.newInstances);

        Screen denied = Robolectric.buildActivity(Screen.class).setup().get();
        // A denial finishes the screen without starting it.
        denied.onRequestPermissionsResult(1000, Screen.perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, denied.newInstances);
        assertTrue(denied.isFinishing());

        // a recreated screen does not start again
        Bundle saved = new Bundle();
        // The state comes from the granted, started screen; create(saved) runs only onCreate, and
        // the count stays 0.
        controller.saveInstanceState(saved);
        Screen again = Robolectric.buildActivity(Screen.class).create(saved).get();
        assertEquals(0, again.newInstances);
    }

    @Test
    public void progressShowsMessageAndClosesOnlyByCancelOrDismiss() {
        Screen a = screen(true);
        Progress p = new Progress(a, "Loading");
        // setCancelable adds a Cancel button, yet the dialog stays non-cancelable by back or
        // outside touch, as isCancelable shows.
        p.setCancelable();
        p.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", ((TextView) dialog.findViewById(R.id.lb_message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // setMessage changes the text of the dialog already showing.
        p.setMessage("Still");
        assertEquals("Still", ((TextView) dialog.findViewById(R.id.lb_message)).getText().toString());
        // The Cancel button closes the dialog once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        Progress plain = new Progress(a, R.string.no);
        // dismiss before show throws nothing; without setCancelable the negative button is hidden.
        plain.dismiss();
        plain.show();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, second.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        plain.dismiss();
        // dismiss closes the shown dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
