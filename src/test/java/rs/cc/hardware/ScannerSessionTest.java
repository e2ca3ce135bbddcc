/*
 * Robolectric tests for barcode scanning and remote key sending. The scanner comes from the Core
 * singleton once its vendor flag is set, and each test feeds it scans as broadcasts of the vendor
 * scan action, idling the looper so the receiver runs. Delivered scans collect in one shared list,
 * in arrival order. Key output is read back from the log tag of the remote desktop stub. The tests
 * cover continuous scanning, one-shot scans with a request dialog, device enable and restore, the
 * scan tap area of a text field, and the tables that turn characters into key codes.
 */
package rs.cc.hardware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.quariza.sdk.MeWedgeManager;
import com.quariza.sdk.ScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import rs.cc.Core;
import rs.cc.R;
import rs.cc.api.Barcode;
import rs.cc.api.actions.SendKey;
import rs.cc.connection.KeyboardMapper;
import rs.cc.connection.RemoteDesktopStub;
import rs.cc.connection.rdp.ASCII;
import rs.cc.connection.rdp.WinKey;
import rs.cc.connection.rdp.WinKeyKt;
import rs.cc.misc.ScanTouchListener;
import rs.cc.tty.BarcodeTTY;
import rs.cc.ui.SessionActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every delivered scan. listener adds "text:data", while OwnerListener adds the
     * barcode text alone, so entries show which listener got them.
     */
    private final List<String> scans = new ArrayList<>();
    private final BarcodeScanner.BarcodeListener listener = (text, data) -> scans.add(text + ":" + new String(data));

    /**
     * A listener that also supplies a Context. scanOnce uses it to show its request dialog.
     */
    private class OwnerListener implements BarcodeScanner.BarcodeListener, ContextOwner {
        final Context context;

        OwnerListener(Context context) {
            this.context = context;
        }

        @Override public Context getContext() { return context; }
        @Override public void onBarcode(String barcode, byte[] data) { scans.add(barcode); }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the vendor flag on the Core singleton and then obtains the scanner. Without the flag,
     * barcodeScanner returns null.
     */
    private BarcodeScanner quarizaScanner() {
        Core.getInstance().IS_QUARIZA = true;
        return Core.getInstance().barcodeScanner(app);
    }

    /**
     * Broadcasts data under the default scan action and extra, then idles so a registered receiver
     * handles it before the caller asserts.
     */
    private void scan(String data) {
        app.sendBroadcast(new Intent(MeWedgeManager.DEFAULT_SCAN_ACTION).putExtra(MeWedgeManager.DEFAULT_DATA_EXTRA, data));
        idle();
    }

    /**
     * Turns the log messages written under the stub's tag into a list, one entry per key event in
     * send order.
     */
    private List<String> remoteKeys() {
        List<String> keys = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RemoteDesktopStub.TAG)) keys.add(item.msg);
        return keys;
    }

    @Test
    public void sessionKeysReachTheRemoteDesktop() {
        SessionActivity session = Robolectric.buildActivity(SessionActivity.class).setup().get();
        // With the shift meta state, key 65 is wrapped in a press and release of code 160. Key 66
        // without meta is sent as a plain down and up.
        session.processKey(65, KeyEvent.META_SHIFT_ON);
        session.processKey(66, 0);
        assertEquals(List.of("key 160 down", "key 65 down", "key 65 up", "key 160 up", "key 66 down", "key 66 up"), remoteKeys());

        ShadowLog.clear();
        assertTrue(new SendKey().execute(new Barcode("x"), session));
        assertEquals(List.of("key 0 down", "key 0 up"), remoteKeys());
    }

    @Test
    public void scannerDeliversScansUntilStopped() {
        assertNull(Core.getInstance().barcodeScanner(app));
        BarcodeScanner scanner = quarizaScanner();
        assertSame(scanner, Core.getInstance().barcodeScanner(app));
        // Creating the scanner makes an "rscc" profile appear in the manager's profile list.
        assertTrue(new MeWedgeManager().getProfileNameList().contains("rscc"));
        assertFalse(scanner.isManual());

        // scans come from the scanner's app; from target 34 on, such a receiver must be declared exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app.getApplicationInfo().targetSdkVersion = 34;
        try {
            scanner.startScanApp(listener);
            scan("123");
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // Scans after the export check are still delivered until stopScan, after which "789" is
        // dropped.
        scan("456");
        scanner.stopScan();
        scan("789");
        assertEquals(List.of("123:123", "456:456"), scans);

        scanner.startScanSession(listener);
        // An empty scan is not delivered, so only "abc" is added, leaving three entries.
        scan("");
        scan("abc");
        assertEquals("abc:abc", scans.get(2));
        assertEquals(3, scans.size());
        assertTrue(scanner.getTTY(Robolectric.buildActivity(SessionActivity.class).get()) instanceof BarcodeTTY);
    }

    @Test
    public void scanOnceStopsAfterOneAndItsRequestFollowsTheScan() {
        BarcodeScanner scanner = quarizaScanner();
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class).setup().get();
        // With a context-owning listener and true, scanOnce shows a request with the do_scan
        // message. The first scan closes it and is delivered. The second scan is ignored.
        scanner.scanOnce(new OwnerListener(activity), true);
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.do_scan), shadowOf(request).getMessage().toString());
        assertTrue(request.isShowing());
        scan("one");
        scan("two");
        assertFalse(request.isShowing());
        assertEquals(List.of("one"), scans);

        // The same dialog object is shown again. Its negative button cancels the pending scan, so
        // "three" is never delivered.
        scanner.scanOnce(new OwnerListener(activity), true);
        assertTrue(request.isShowing());
        request.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        scan("three");
        assertEquals(List.of("one"), scans);

        // Without a context owner no dialog is shown, and the single scan reaches the plain
        // listener.
        scanner.scanOnce(listener);
        scan("four");
        assertEquals("four:four", scans.get(1));
    }

    @Test
    public void enableDisableAndReleaseRestoreTheDevice() {
        // A separate ScanManager instance observes the state the scanner sets, so the device
        // settings are shared. Append char 5 and scanning off are set first, as the state to be
        // restored.
        ScanManager device = new ScanManager();
        device.setAppendChar(5);
        device.setScanEnable(false);
        BarcodeScanner scanner = quarizaScanner();
        scanner.enable();
        assertTrue(device.getScanEnable());
        // enable turns scanning on and sets the append char to 0. release puts back the earlier 5
        // while scanning stays off.
        assertEquals(0, device.getAppendChar());
        scanner.disable();
        assertFalse(device.getScanEnable());
        scanner.release();
        assertEquals(5, device.getAppendChar());
        assertFalse(device.getScanEnable());
    }

    @Test
    public void tapOnRightPaddingStartsOneScan() {
        EditText field = new EditText(app);
        // Laid out 200 wide with 40 of right padding, the padding area starts at x 160, so x 190
        // is inside it.
        field.setPadding(0, 0, 40, 0);
        field.layout(0, 0, 200, 50);
        ScanTouchListener touch = new ScanTouchListener(listener);
        MotionEvent onPadding = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 190, 10, 0);
        // Before a scanner exists, a tap in the padding is not consumed.
        assertFalse(touch.onTouch(field, onPadding));

        quarizaScanner();
        // Only an ACTION_UP inside the right padding is consumed. It starts a single scan, so
        // "666" is not delivered.
        assertFalse(touch.onTouch(field, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0)));
        assertFalse(touch.onTouch(field, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 190, 10, 0)));
        assertTrue(touch.onTouch(field, onPadding));
        scan("555");
        scan("666");
        assertEquals(List.of("555:555"), scans);
    }

    @Test
    public void winKeysTypeOnTheRemoteKeyboard() {
        List<String> sent = new ArrayList<>();
        KeyboardMapper.KeyProcessor processor = (code, down) -> sent.add(code + (down ? "v" : "^"));
        // "!" is typed as key 49 inside a press and release of 160, while "," is a single 188 down
        // and up. The group separator sends only a 29 down.
        WinKeyKt.getAsciiScanCode().get((int) '!').sendKey(processor);
        WinKeyKt.getAsciiScanCode().get((int) ',').sendKey(processor);
        new WinKey.UnprintableKey(ASCII.GROUP_SEPARATOR).sendKey(processor);
        assertEquals(List.of("160v", "49v", "49^", "160^", "188v", "188^", "29v"), sent);
        // Characters without an entry, such as "a", return null.
        assertNull(WinKeyKt.getAsciiScanCode().get((int) 'a'));
        assertSame(ASCII.SPACE_BAR, WinKeyKt.getAsciiScanCode().get(ASCII.SPACE_BAR.getDec()).getAsciiRegular());

        // The character map turns a key of one layout into the character at the same place in
        // another. For example, "й" gives "q", "Х" gives "{", "Б" gives "<" and "/" gives "|",
        // while a backslash maps to itself.
        assertEquals('q', (char) WinKeyKt.getRuCharacterMap().get('й'));
        assertEquals('{', (char) WinKeyKt.getRuCharacterMap().get('Х'));
        assertEquals('<', (char) WinKeyKt.getRuCharacterMap().get('Б'));
        assertEquals('|', (char) WinKeyKt.getRuCharacterMap().get('/'));
        assertEquals('\\', (char) WinKeyKt.getRuCharacterMap().get('\\'));
    }
}
