package rs.cc.connection;

import android.util.Log;

/**
 * STAND-IN for the remote desktop (the RDP library and its server), which this project does not
 * rebuild: it logs each key event under the tag "RemoteDesktop" as "key CODE down|up".
 */
public class RemoteDesktopStub implements KeyboardMapper.KeyProcessor {
    public static final String TAG = "RemoteDesktop";

    @Override
    public void sendKey(int keyCode, boolean down) {
        Log.i(TAG, "key " + keyCode + (down ? " down" : " up"));
    }
}
