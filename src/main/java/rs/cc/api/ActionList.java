/*
 * Ordered, growable list of IAction steps.
 */
package rs.cc.api;

import java.util.ArrayList;

import rs.cc.api.actions.IAction;

public class ActionList extends ArrayList<IAction> {
    private static final long serialVersionUID = 1L;
}
