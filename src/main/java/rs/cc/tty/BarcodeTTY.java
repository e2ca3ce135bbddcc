package rs.cc.tty;

import rs.cc.ui.SessionActivity;

/**
 * Input of a session from the barcode scanner.
 */
public class BarcodeTTY implements TTY {
    private final SessionActivity _owner;

    public BarcodeTTY(SessionActivity owner) {
        _owner = owner;
    }
}
