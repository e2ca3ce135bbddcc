/*
 * Base for fragments shown in an activity that has a title bar of icon buttons and a content
 * container. It toggles those buttons, enables or disables view trees, shows alert messages and
 * swaps the content fragment. Fragment changes requested after onSaveInstanceState are not
 * committed; they are held in two pending slots, and onResume replays them once the fragment is
 * active again. onStop hides the keyboard and the title-bar buttons this class manages.
 */
package cs.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cs.ui.MainActivity;
import cs.uilibrary.R;

public class BaseFragment extends Fragment {
    /**
     * Pending fragment to push onto the back stack, set by showFragment while transactions are
     * blocked.
     */
    private Fragment _addOnline;
    /**
     * Pending fragment that replaces the content and clears the back stack, set by setFragment
     * while transactions are blocked.
     */
    private Fragment _showOnline;
    /**
     * False from onSaveInstanceState until the next onResume; committing a fragment transaction in
     * that window would throw, so requests are deferred instead.
     */
    private boolean _isOnline = true;

    /**
     * Shows and wires only the title-bar ImageViews whose ids are listed in icons; the rest are
     * hidden and lose their listener. Called with no icons, as onStop does, it hides them all.
     */
    protected void setupButtons(View.OnClickListener listener, int... icons) {
        ViewGroup vg = getActivity().findViewById(R.id.v_titlebar);
        if (vg == null) {
            return;
        }
        // Starts at index 1, so the bar's first child is never touched.
        for (int i = 1; i < vg.getChildCount(); i++) {
            View button = vg.getChildAt(i);
            if (button instanceof ImageView) {
                boolean contains = false;
                for (int icon : icons) {
                    if (button.getId() == icon) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(listener);
                } else {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Recurses down to leaf views only; the ViewGroups themselves keep their own enabled state.
     */
    protected void enableViews(View view, boolean enable) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                enableViews(child, enable);
            }
        } else {
            view.setEnabled(enable);
        }
    }

    protected void showFragment(Fragment f) {
        if (!_isOnline) {
            _addOnline = f;
            return;
        }
        // Added to the back stack under the class name so Back returns to the previous content.
        getFragmentManager().beginTransaction()
                .replace(R.id.v_content, f)
                .addToBackStack(f.getClass().getName())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        _isOnline = true;
        // The replacing fragment goes first because setFragment pops the back stack; pushing the
        // added one afterwards leaves it on top.
        if (_showOnline != null) {
            setFragment(_showOnline);
        }
        if (_addOnline != null) {
            showFragment(_addOnline);
        }
        _addOnline = null;
        _showOnline = null;
    }

    protected void setFragment(Fragment f) {
        if (!_isOnline) {
            // Not available right now, save it for later...
            _showOnline = f;
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        // Pops every entry synchronously so the replacement becomes the new root.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.v_content, f)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _isOnline = false;
    }

    @Override
    public void onStop() {
        MainActivity.hideKeyboard();
        setupButtons(null);
        super.onStop();
    }

    protected void setCustomButtom(int icon, View.OnClickListener listener) {
        ImageView custom = getActivity().findViewById(R.id.iv_custom);
        custom.setImageResource(icon);
        custom.setVisibility(View.VISIBLE);
        custom.setOnClickListener(listener);
    }

    public void notify(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.show();
    }

    /**
     * id is a string resource id, resolved before showing the dialog.
     */
    public void notify(int id) {
        notify(getString(id));
    }
}
