/*
 * Hook for adding views to a session layout; this base version adds nothing.
 */
package rs.cc.api;

import android.widget.RelativeLayout;

import rs.cc.ui.SessionActivity;

public class UIProcessor {
    public void buildUI(RelativeLayout layout, SessionActivity activity)
    {

    }

}
