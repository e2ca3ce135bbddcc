/*
 * Contract for a step run on a Barcode within a SessionActivity.
 */
package rs.cc.api.actions;

import rs.cc.api.Barcode;
import rs.cc.ui.SessionActivity;

public interface IAction {
    boolean execute(Barcode msg, SessionActivity activity);
}
