package rs.cc.ui;

import android.view.KeyEvent;

import cs.ui.MainActivity;
import rs.cc.connection.KeyboardMapper;
import rs.cc.connection.RemoteDesktopStub;
import rs.cc.connection.rdp.KeyCode;

/**
 * The session screen: keys go to the remote desktop.
 */
public class SessionActivity extends MainActivity {
    private final KeyboardMapper.KeyProcessor _keyProcessor = new RemoteDesktopStub();

    /**
     * Taps key on the remote desktop, with left shift held around it when meta has shift on.
     */
    public void processKey(int key, int meta) {
        boolean shift = (meta & KeyEvent.META_SHIFT_ON) != 0;
        if (shift) _keyProcessor.sendKey(KeyCode.VK_LSHIFT.getScanCode(), true);
        _keyProcessor.sendKey(key, true);
        _keyProcessor.sendKey(key, false);
        if (shift) _keyProcessor.sendKey(KeyCode.VK_LSHIFT.getScanCode(), false);
    }
}
