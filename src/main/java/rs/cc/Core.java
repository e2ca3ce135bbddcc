package rs.cc;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import rs.cc.hardware.BarcodeScanner;
import rs.cc.hardware.QuarizaScanner;

/**
 * The application object: device flags and the device's barcode scanner.
 */
public class Core extends Application {
    private static Core _instance;

    public boolean IS_UROVO = "UROVO".equalsIgnoreCase(Build.MANUFACTURER);
    public boolean IS_QUARIZA = "QUARIZA".equalsIgnoreCase(Build.MANUFACTURER);

    private BarcodeScanner _scanner;

    public static Core getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    /**
     * The one scanner of a Quariza device; null on other devices.
     */
    public BarcodeScanner barcodeScanner(Context context) {
        if (_scanner == null && IS_QUARIZA)
            _scanner = new QuarizaScanner();
        return _scanner;
    }
}
