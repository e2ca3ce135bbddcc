/*
 * Touch listener that starts a single barcode scan when a finger lifts over a TextView's
 * right-hand compound padding area. It consumes the event only when a scan was started. Otherwise
 * normal touch handling continues.
 */
package rs.cc.misc;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import rs.cc.Core;
import rs.cc.hardware.BarcodeScanner;

public class ScanTouchListener implements View.OnTouchListener {
    private BarcodeScanner.BarcodeListener _listener;

    public ScanTouchListener(BarcodeScanner.BarcodeListener listener) {
        _listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The view must be a TextView. For example, width 400 and total right padding 60 means
            // a touch at x 340 or more counts.
            if (event.getX() >= (v.getWidth() - ((TextView) v).getTotalPaddingRight())) {
                if (Core.getInstance().barcodeScanner(v.getContext()) != null) {
                    // Requests the scanner twice from Core, once to test it for null and once to
                    // scan.
                    Core.getInstance().barcodeScanner(v.getContext()).scanOnce(_listener, true);
                    return true;
                }
            }
        }
        return false;
    }

}
