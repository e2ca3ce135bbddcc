package rs.cc.connection;

/**
 * Keyboard input of the remote desktop.
 */
public class KeyboardMapper {
    public interface KeyProcessor {
        void sendKey(int keyCode, boolean down);
    }
}
