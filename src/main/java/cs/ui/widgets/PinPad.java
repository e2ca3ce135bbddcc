/*
 * A keypad layout that collects a PIN of up to six characters from key taps and shows it masked,
 * one star per character. Keys are wired after inflation; each tap edits the stored PIN, redraws
 * the mask and reports the whole PIN to the listener.
 */
package cs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import cs.uilibrary.R;

/**
 * Every non-ViewGroup descendant but the PIN label becomes a key and must be a TextView. The
 * layout must contain R.id.lbl_pin for the masked display.
 */
public class PinPad extends TableLayout {
    public interface OnPinChangedListener {
        void onPinChanged(String pin);
    }

    private static final String EMPTY_STRING = "";

    private String _sPin = EMPTY_STRING; //Actual pin
    private TextView _pin;
    private OnPinChangedListener _listener;

    public PinPad(Context context) {
        super(context);
    }

    public PinPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPinChangedListener(OnPinChangedListener listener) {
        _listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must be looked up before setupPinPad runs so the label itself is not turned into a key.
        _pin = findViewById(R.id.lbl_pin);
        setupPinPad(this);
    }

    private void setupPinPad(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setupPinPad(child);
            }
        } else if (v != _pin) {
            v.setOnClickListener(PINPAD_KEY);
        }
    }

    /**
     * Initialised with the instance, so it is ready before onFinishInflate assigns it to the keys.
     */
    private View.OnClickListener PINPAD_KEY = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A key's label is its value: "X" empties the PIN, "C" deletes the last character, and
            // any other text is appended while the PIN is shorter than six characters; e.g. "12"
            // plus key "3" gives "123" and the mask "***".
            String key = ((TextView) v).getText().toString();
            if ("X".equals(key)) {
                _sPin = EMPTY_STRING;
            } else if ("C".equals(key)) {
                if (!_sPin.isEmpty()) {
                    _sPin = _sPin.substring(0, _sPin.length() - 1);
                }
            } else if (_sPin.length() < 6) {
                _sPin += key;
            }
            String stars = EMPTY_STRING;
            for (int i = 0; i < _sPin.length(); i++) {
                stars += "*";
            }
            _pin.setText(stars);
            if (_listener != null) {
                _listener.onPinChanged(_sPin);
            }
        }
    };

    /**
     * Resets the PIN, the mask and the OK icon without notifying the listener.
     */
    public void clear() {
        _sPin = EMPTY_STRING;
        _pin.setText(null);
        _pin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Shows the OK icon beside the mask until clear removes it.
     */
    public void setPinOK() {
        _pin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
    }

    /**
     * null is treated as an empty PIN; the mask is rebuilt from its length and the listener is
     * notified, as with a key tap.
     */
    public void setPin(String pin) {
        String s = "";
        if (pin == null) {
            pin = "";
        }
        for (int i = 0; i < pin.length(); i++) {
            s += "*";
        }
        _pin.setText(s);
        _sPin = pin;
        if (_listener != null) {
            _listener.onPinChanged(_sPin);
        }
    }
}
