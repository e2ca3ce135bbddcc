/*
 * Robolectric tests for the shared fragment base classes, each driven through a real MainActivity.
 * The start helper builds the activity, hands it a fragment and drains the main looper so the
 * fragment is attached before any assertion. The tests then check four things: the title bar
 * buttons and alert dialog, recursive enabling of a view tree, fragment changes that arrive after
 * state was saved, and the button list of a menu fragment.
 */
package cs.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cs.ui.MainActivity;
import cs.uilibrary.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    /**
     * Minimal concrete fragment that returns an empty FrameLayout, so tests get an attached
     * fragment without inflating any layout.
     */
    public static class Page extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getContext());
        }
    }

    /**
     * Menu fragment that records the id of each clicked view in order, so a test can see which
     * item a click reported.
     */
    public static class Menu extends MenuFragment {
        final List<Integer> clicked = new ArrayList<>();

        @Override
        public void onClick(View v) {
            clicked.add(v.getId());
        }
    }

    /**
     * Runs every task queued on the main looper, which is where fragment transactions and dialog
     * work are carried out.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity through setup to the resumed state before calling setFragment, then idles
     * so the transaction is applied. It returns the controller so a test can drive later lifecycle
     * steps.
     */
    private static ActivityController<MainActivity> start(BaseFragment f) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().setFragment(f);
        idle();
        return controller;
    }

    @Test
    public void titleBarButtonsCustomButtonAndNotify() {
        Page page = new Page();
        MainActivity a = start(page).get();
        View msg = a.findViewById(R.id.iv_msg);
        View custom = a.findViewById(R.id.iv_custom);
        View.OnClickListener listener = v -> { };
        // Only the id passed here is expected to be shown and wired. The custom button stays
        // hidden until setCustomButtom is called, and the back button is visible either way.
        page.setupButtons(listener, R.id.iv_msg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertTrue(msg.hasOnClickListeners());
        assertEquals(View.GONE, custom.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_back).getVisibility());

        page.setCustomButtom(R.drawable.ic_ok, listener);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertTrue(custom.hasOnClickListeners());

        page.notify("hello");
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void enableViewsReachesEveryLeaf() {
        Page page = new Page();
        MainActivity a = start(page).get();
        LinearLayout outer = new LinearLayout(a);
        LinearLayout inner = new LinearLayout(a);
        Button first = new Button(a);
        Button second = new Button(a);
        outer.addView(first);
        outer.addView(inner);
        inner.addView(second);
        // Disabling has to reach the button nested inside the inner layout, which shows the walk
        // recurses into child groups. The container passed in keeps its own enabled state.
        page.enableViews(outer, false);
        assertFalse(first.isEnabled());
        assertFalse(second.isEnabled());
        assertTrue(outer.isEnabled());
        page.enableViews(outer, true);
        assertTrue(second.isEnabled());
    }

    @Test
    public void fragmentChangesAfterSavedStateWaitForResume() {
        Page page = new Page();
        ActivityController<MainActivity> controller = start(page);
        MainActivity a = controller.get();
        // Once saveInstanceState has run, a fragment transaction cannot be committed, so the two
        // calls below must not change the back stack yet.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Page shown = new Page();
        Page root = new Page();
        page.setFragment(root);
        page.showFragment(shown);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        // After resume the held changes are applied in call order. root becomes the base fragment
        // and shown is pushed as one back stack entry, so pressing back returns to root.
        controller.start().resume();
        idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown.isVisible());
        a.onBackPressed();
        idle();
        assertTrue(root.isVisible());
    }

    @Test
    public void menuShowsOneButtonPerStringAndReportsItsId() {
        Menu menu = new Menu();
        // The items are set before the fragment has a view, so they must be kept and turned into
        // buttons when the view is created.
        menu.setMenuItems(R.string.yes, R.string.no);
        MainActivity a = start(menu).get();
        assertEquals(2, menu._holder.getChildCount());
        TextView no = (TextView) menu._holder.getChildAt(1);
        assertEquals(a.getString(R.string.no), no.getText().toString());
        // Each button's id is its string resource id, which is the value the click handler
        // receives.
        no.performClick();
        assertEquals(List.of(R.string.no), menu.clicked);

        menu.clearMenu();
        menu.addMenuItem(R.string.yes);
        assertEquals(2, menu._holder.getChildCount());
        // setMenuItems replaces whatever buttons exist, leaving one button whose id is
        // R.string.no.
        menu.setMenuItems(R.string.no);
        assertEquals(1, menu._holder.getChildCount());
        assertEquals(R.string.no, menu._holder.getChildAt(0).getId());
    }
}
