/*
 * Robolectric tests for two custom widgets, DialogSpinner and PinPad, driven through synthetic
 * touches and clicks on a plain Activity. The spinner is tested for choosing from a list dialog,
 * for selecting a value that is not in its adapter, for its disabled state and for the right-edge
 * "more" area. The pin pad is assembled in code from a label and one row of keys. Its tests check
 * that key presses build a masked pin, that a clear key and an erase key work, and that pins set
 * programmatically are reported once to its listener.
 */
package cs.ui.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cs.uilibrary.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A fresh resumed Activity for each test instance, used only as the Context for the widgets.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sends a down and an up event at horizontal position x, then idles the looper so any click
     * handling posted by the view runs before the caller checks the result.
     */
    private static void tap(View v, float x) {
        long now = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a spinner over "a", "b" and "c" whose listener appends each reported position to the
     * caller's list. The spinner is measured at exactly 400 by 60 so that touch positions such as
     * 10 and 390 land at known places across its width.
     */
    private DialogSpinner spinner(List<Integer> selected) {
        DialogSpinner s = new DialogSpinner(activity);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected.add(position); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        s.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        s.setLayoutParams(new ViewGroup.LayoutParams(400, 60));
        s.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        return s;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void spinnerChoosesFromItsList() {
        List<Integer> selected = new ArrayList<>();
        DialogSpinner s = spinner(selected);
        assertEquals("a", s.getText().toString());
        assertEquals(28, s.getTextSize(), 0.5); // 14sp at density 2
        // A tap near the left edge opens the choice dialog. Clicking row 2 closes it, selects "c"
        // and updates the text. The listener has already reported position 0 without any user
        // action, which is why the expected list is 0 then 2.
        tap(s, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        assertEquals(2, s.getSelectedItemPosition());
        assertEquals("c", s.getText().toString());
        assertEquals(List.of(0, 2), selected);
    }

    @Test
    public void spinnerSelectedItemInOrOutOfAdapter() {
        DialogSpinner s = spinner(new ArrayList<>());
        s.setSelectedItem("b");
        assertEquals(1, s.getSelectedItemPosition());
        // A value missing from the adapter still becomes the selected item and the displayed text,
        // with position -1. An out-of-range setSelection, by contrast, leaves no selected item at
        // all.
        s.setSelectedItem("zz");
        assertEquals(-1, s.getSelectedItemPosition());
        assertEquals("zz", s.getSelectedItem());
        assertEquals("zz", s.getText().toString());
        s.setSelection(7);
        assertNull(s.getSelectedItem());
    }

    @Test
    public void spinnerDisabledAndMoreArea() {
        DialogSpinner s = spinner(new ArrayList<>());
        s.setEnabled(false);
        assertEquals(R.drawable.select_disabled, shadowOf(s.getBackground()).getCreatedFromResId());
        // While disabled, a tap must not open the choice dialog.
        tap(s, 10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        List<DialogSpinner> more = new ArrayList<>();
        s.setOnMoreClickListener(more::add);
        // At x 390 of the 400-pixel width, the tap reaches the more listener only after
        // setHasMore(true). Without it, nothing is reported.
        tap(s, 390);
        assertTrue(more.isEmpty());
        s.setHasMore(true);
        tap(s, 390);
        assertEquals(List.of(s), more);
        s.setEnabled(true);
        assertEquals(R.drawable.select, shadowOf(s.getBackground()).getCreatedFromResId());
    }

    /**
     * Builds a pad in code: the label with id lbl_pin is child 0, and a single TableRow holding
     * keys "1", "2", "C" and "X" is child 1. The views were added directly rather than inflated,
     * so onFinishInflate is called by hand before the pin listener is attached.
     */
    private PinPad pinPad(List<String> pins) {
        PinPad pad = new PinPad(activity);
        TextView label = new TextView(activity);
        label.setId(R.id.lbl_pin);
        pad.addView(label);
        TableRow row = new TableRow(activity);
        for (String key : new String[]{"1", "2", "C", "X"}) {
            TextView t = new TextView(activity);
            t.setText(key);
            row.addView(t);
        }
        pad.addView(row);
        pad.onFinishInflate();
        pad.setOnPinChangedListener(pins::add);
        return pad;
    }

    /**
     * Clicks the key in row child 1 whose text equals key. It does nothing if no key matches.
     */
    private static void press(PinPad pad, String key) {
        TableRow row = (TableRow) pad.getChildAt(1);
        for (int i = 0; i < row.getChildCount(); i++)
            if (((TextView) row.getChildAt(i)).getText().toString().equals(key)) row.getChildAt(i).performClick();
    }

    @Test
    public void pinPadKeysBuildAMaskedPin() {
        List<String> pins = new ArrayList<>();
        PinPad pad = pinPad(pins);
        TextView label = pad.findViewById(R.id.lbl_pin);
        press(pad, "1");
        // Clicking the label itself must leave the pin unchanged at "1".
        label.performClick();
        assertEquals("1", pins.get(pins.size() - 1));
        press(pad, "X");
        // Seven alternating presses after the "X" clear give only six digits. Key entry therefore
        // stops at six, and the label shows one asterisk per digit.
        for (int i = 0; i < 7; i++) press(pad, i % 2 == 0 ? "1" : "2");
        assertEquals("121212", pins.get(pins.size() - 1));
        assertEquals("******", label.getText().toString());
        // "C" removes the last digit, and "X" empties the pin. Pressing "C" on an empty pin leaves
        // the label empty.
        press(pad, "C");
        assertEquals("12121", pins.get(pins.size() - 1));
        assertEquals("*****", label.getText().toString());
        press(pad, "X");
        assertEquals("", pins.get(pins.size() - 1));
        press(pad, "C");
        assertEquals("", label.getText().toString());
    }

    @Test
    public void pinPadSetPinClearAndOk() {
        List<String> pins = new ArrayList<>();
        PinPad pad = pinPad(pins);
        TextView label = pad.findViewById(R.id.lbl_pin);
        // setPin is not held to the six-digit key limit. It reports the whole seven-character pin
        // once and masks all seven.
        pad.setPin("1234567");
        assertEquals(List.of("1234567"), pins);
        assertEquals("*******", label.getText().toString());
        pad.setPinOK();
        // Index 2 of getCompoundDrawables is the right-hand drawable, which setPinOK sets and
        // clear removes.
        assertNotNull(label.getCompoundDrawables()[2]);
        pad.clear();
        assertEquals("", label.getText().toString());
        assertNull(label.getCompoundDrawables()[2]);
        // clear empties the label and the pin without reporting to the listener. The next key
        // press therefore reports "2" on its own.
        assertEquals(1, pins.size());
        press(pad, "2");
        assertEquals("2", pins.get(1));
    }
}
