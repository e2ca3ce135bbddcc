/*
 * Step that forwards its stored key code and meta state to the session activity and always reports
 * true.
 */
package rs.cc.api.actions;

import rs.cc.api.Barcode;
import rs.cc.ui.SessionActivity;

public class SendKey implements IAction
{
    private int _key;
    private int _meta;
    @Override
    public boolean execute(Barcode msg, SessionActivity activity)
    {
        activity.processKey(_key,_meta);
        return true;
    }
}
