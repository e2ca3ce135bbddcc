/*
 * Base type for a step that runs against a SessionActivity.
 */
package rs.cc.api;

import rs.cc.ui.SessionActivity;

public abstract class Action {
    public abstract void execute(SessionActivity activity);
}
