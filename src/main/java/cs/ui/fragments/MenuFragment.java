/*
 * Builds a scrolling vertical menu of full-width buttons, one per string resource id, with each
 * button's view id set to that same resource id so subclasses can tell clicks apart in onClick.
 * The buttons are rebuilt when the list is set through setMenuItems and when the view is created.
 * clearMenu and addMenuItem only change the list, so their effect shows at the next rebuild.
 */
package cs.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cs.uilibrary.R;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

public abstract class MenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * String resource ids in display order; a duplicate id gives a duplicate button sharing the
     * same view id.
     */
    private TIntList _ids = new TIntArrayList();

    protected LinearLayout _holder;

    protected void setMenuItems(int... ids) {
        _ids.clear();
        _ids.addAll(ids);
        setupUI();
    }

    protected void clearMenu() {
        _ids.clear();
    }

    protected void addMenuItem(int id) {
        _ids.add(id);
    }

    protected void setMenuItems(TIntCollection ids) {
        _ids.clear();
        _ids.addAll(ids);
        setupUI();
    }

    private void setupUI() {
        // Before onCreateView there is no container; the list is kept and drawn later in
        // onViewCreated.
        if (_holder == null) {
            return;
        }
        // 12dp converted to pixels, used both as inner padding and as the gap below each button;
        // at a density of 2.0 that is 24 px.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
        // Removes the old buttons so repeated calls don't stack them.
        _holder.removeAllViews();
        _ids.forEach(new TIntProcedure() {
            @Override
            public boolean execute(int name) {
                TextView text = new TextView(getContext());
                text.setGravity(Gravity.CENTER_HORIZONTAL);
                text.setBackgroundResource(R.drawable.blue_button);
                text.setText(name);
                text.setId(name);
                text.setOnClickListener(MenuFragment.this);
                text.setTextSize(16);
                text.setPadding(padding, padding, padding, padding);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = padding;
                _holder.addView(text, params);
                return true;
            }
        });
    }

    /**
     * Empty by default; subclasses override it and switch on v.getId(), which is the item's string
     * resource id.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder and its ScrollView are built once and reused when the view is created again.
        if (_holder == null) {
            ScrollView scrollView = new ScrollView(getContext());
            _holder = new LinearLayout(getContext());
            _holder.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) getContext().getResources().getDimension(R.dimen.tooltip_margin);
            _holder.setPadding(padding, padding, padding, padding);
            scrollView.addView(_holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Returns the ScrollView wrapping the holder, not the holder itself.
        return (View) _holder.getParent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI();
    }
}
