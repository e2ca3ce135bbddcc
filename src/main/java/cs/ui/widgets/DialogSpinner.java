/*
 * A TextView that acts as a spinner: tapping it opens an AlertDialog listing an adapter's items,
 * and picking a non-null item closes the dialog and shows that item's text. Selection state is an
 * index plus a cached object, so a value that isn't in the adapter can still be displayed. Each
 * call to setSelection, valid or not, is reported to the OnItemSelectedListener. An optional
 * "more" icon at the right edge sends taps there to a separate listener instead of opening the
 * dialog.
 */
package cs.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cs.uilibrary.R;

public class DialogSpinner extends TextView implements AdapterView.OnItemClickListener, DialogInterface.OnShowListener {
    private AlertDialog _dialog;
    /**
     * Last shown value; through setSelectedItem it can be an object not found in the adapter.
     */
    private Object _selectedObject;
    /**
     * -1 means no adapter item is selected.
     */
    private int _selectedIndex = -1;
    private ListAdapter _adapter;
    private AdapterView.OnItemSelectedListener _itemSelectedListener;
    /**
     * Position and time of the last ACTION_DOWN, used in onTouchEvent to tell a tap from a drag
     * and a click from a long press.
     */
    private PointF _click = new PointF();
    private long _downTime;
    private boolean _hasMore;
    private OnMoreClickListener _moreClickListener;

    public DialogSpinner(Context context) {
        super(context);
        setupUI();
    }

    public DialogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public DialogSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI();
    }

    private void setupUI() {
        // Unless the text is centered horizontally or vertically, it is aligned to the end.
        if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL && (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.CENTER_VERTICAL) {
            setGravity(Gravity.END);
        }
        setBackgroundResource(R.drawable.select);
        // 14sp converted to pixels explicitly, so the size follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources().getDisplayMetrics()));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog exists only once an adapter has been set; before that, taps do
                // nothing.
                if (_dialog != null) {
                    _dialog.show();
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundResource(R.drawable.select);
        } else {
            setBackgroundResource(R.drawable.select_disabled);
        }
    }

    /**
     * An index outside the adapter, or no adapter at all, clears the selection and text. Either
     * way the finally block then calls the listener with a null parent and the requested index as
     * both position and id, so listeners must accept -1 and out-of-range values.
     */
    public void setSelection(int which) {
        try {
            if (_adapter == null || which < 0 || which >= _adapter.getCount()) {
                _selectedIndex = -1;
                _selectedObject = null;
                setText(null);
                return;
            }
            _selectedIndex = which;
            _selectedObject = _adapter.getItem(which);
            if (_selectedObject != null) {
                setText(_selectedObject.toString());
            } else {
                setText(null);
            }
        } finally {
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(null, this, which, which);
            }
            postInvalidate();
        }
    }

    public void setAdapter(ListAdapter adapter) {
        _adapter = adapter;
        // Dropping the old dialog first leaves no dialog when the new adapter is null.
        _dialog = null;
        if (_adapter == null) {
            return;
        }
        // Item 0 is picked only when nothing is selected yet; an existing index is kept even if
        // the new adapter is shorter.
        if (_selectedIndex == -1 && _adapter.getCount() > 0) {
            setSelection(0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // No click listener here; item clicks are wired in onShow, so a tap goes through
        // onItemClick.
        builder.setAdapter(_adapter, null);
        _dialog = builder.create();
        _dialog.setOnShowListener(this);
    }

    public ListAdapter getAdapter() {
        return _adapter;
    }

    /**
     * Prefers the adapter's current item at the stored index, so changes to the adapter's data
     * show up; otherwise it returns the cached object, which may lie outside the list.
     */
    public Object getSelectedItem() {
        if (_adapter != null && _selectedIndex >= 0 && _selectedIndex < _adapter.getCount()) {
            return _adapter.getItem(_selectedIndex);
        } else {
            return _selectedObject;
        }
    }

    public int getSelectedItemPosition() {
        return _selectedIndex;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        _itemSelectedListener = listener;
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return _itemSelectedListener;
    }

    /**
     * Selects the first adapter item equal to object. With no match the selection is cleared, the
     * listener fires with -1, and the object is still cached and displayed by its toString.
     */
    public void setSelectedItem(Object object) {
        if (_adapter != null && object != null) {
            // Try to select object in the list
            for (int i = 0; i < _adapter.getCount(); i++) {
                if (_adapter.getItem(i) != null) {
                    if (_adapter.getItem(i).equals(object)) {
                        setSelection(i);
                        return;
                    }
                    if (object == null) {
                        setSelection(i);
                        return;
                    }
                }
            }
        }
        // No selection
        setSelection(-1);
        _selectedObject = object;
        if (_selectedObject == null) {
            setText(null);
        } else {
            setText(_selectedObject.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so every touch is consumed and clicks reach the listener only
        // through performClick or performLongClick below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _downTime = System.currentTimeMillis();
                _click.x = event.getX();
                _click.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is an up within 3 px of the down on both axes; anything else is ignored.
                if (Math.abs(_click.x - event.getX()) < 3 && Math.abs(_click.y - event.getY()) < 3) {
                    // The rightmost 32 px belong to the more icon and never open the dialog, even
                    // when the view is disabled.
                    if (event.getX() > getMeasuredWidth() - 32) {
                        if (_hasMore && _moreClickListener != null) {
                            _moreClickListener.onMoreClicked(this);
                        }
                    } else if (!isEnabled()) {
                        // Do nothing...
                    } else if (System.currentTimeMillis() - _downTime < 500) {
                        performClick();
                    } else {
                        performLongClick();
                    }
                }
                break;
        }
        return true;
    }

    public interface OnMoreClickListener {
        void onMoreClicked(DialogSpinner b);
    }

    public void setHasMore(boolean more) {
        _hasMore = more;
        if (more) {
            // 8 px gap between the text and the more icon.
            setCompoundDrawablePadding(8);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.custom_more, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setOnMoreClickListener(OnMoreClickListener l) {
        _moreClickListener = l;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Set on the dialog's list view each time it is shown.
        _dialog.getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null items cannot be picked; the dialog stays open.
        if (_adapter.getItem(position) != null) {
            _dialog.dismiss();
            setSelection(position);
        }
    }
}
