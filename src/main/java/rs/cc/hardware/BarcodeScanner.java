/*
 * Declares a device barcode scanner's operations: one-shot, app or session scans reporting each
 * barcode as text and bytes to a BarcodeListener, plus a session TTY and enable, disable and
 * release.
 */
package rs.cc.hardware;

import rs.cc.tty.TTY;
import rs.cc.ui.SessionActivity;

/**
 * A device's barcode scanner.
 */
public interface BarcodeScanner {
    interface BarcodeListener {
        void onBarcode(String barcode, byte[] data);
    }

    void scanOnce(BarcodeListener l);

    void scanOnce(BarcodeListener l, boolean showRequest);

    void startScanApp(BarcodeListener l);

    void startScanSession(BarcodeListener l);

    void stopScan();

    void doScan();

    boolean isManual();

    TTY getTTY(SessionActivity owner);

    void disable();

    void enable();

    void release();
}
