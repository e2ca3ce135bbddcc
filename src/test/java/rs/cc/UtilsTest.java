/*
 * Robolectric tests for small utility classes. They cover Barcode byte and regex editing, Logger's
 * per-level file output, NetUtils' hex, UTF-8, file and network helpers, and the Parcel round
 * trips of two SDK beans. The network test compares NetUtils against the interfaces of the machine
 * running the tests, so its expected values are computed at run time rather than fixed. Logger
 * keeps its level and file settings in static state, so its test resets them both before and after
 * use.
 */
package rs.cc;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Parcel;

import com.quariza.sdk.KeyEntry;
import com.quariza.sdk.bean.WifiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import rs.cc.api.Barcode;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void barcodeMatchesSearchesAndEdits() {
        Barcode b = new Barcode("A-B-C");
        // match finds a pattern anywhere in the text, as the end-anchored "B-C$" shows. It returns
        // false for an invalid pattern instead of throwing.
        assertTrue(b.match("B-C$"));
        assertFalse(b.match("[unclosed"));
        assertEquals(1, b.indexOf("-".getBytes()));
        assertEquals(-1, b.indexOf(new byte[0]));
        assertFalse(b.contains("A-B-C-D".getBytes()));
        // replace changes only the first match, giving "A+B-C". asString shows the edited bytes
        // while getString keeps the original text. A null replacement deletes the match, and a
        // missing target returns false.
        assertTrue(b.replace("-", "+"));
        assertEquals("A+B-C", b.asString());
        assertEquals("A-B-C", b.getString());
        assertTrue(b.replace("B", null));
        assertEquals("A+-C", b.asString());
        assertFalse(b.replace("Z", "z"));

        // The byte prefix and suffix wrap the edited content. The string prefix and suffix below
        // are applied to the original "A-B-C", giving 7 characters.
        b.addPrefixBytes(new byte[]{'<'}).addSuffixBytes(new byte[]{'>'});
        assertEquals("<A+-C>", b.asString());
        b.addPrefixString("[").addSuffixString("]");
        assertEquals("[A-B-C]", b.asString());
        assertEquals(7, b.length());
        assertTrue(b.clear().isEmpty());
        // setBytes(null) leaves an empty barcode of length 0.
        assertEquals(0, new Barcode(new byte[0]).setBytes((byte[]) null).length());
    }

    @Test
    public void loggerWritesEnabledLevelsToItsFile() throws Exception {
        // Switches off all levels first, so no level enabled by an earlier test can write the
        // "hidden" line.
        Logger.enableAllLogLevels(false);
        assertTrue(Logger.enableLogFile("app"));
        // The log file is logs/<name>.log under external storage, and getLogFileName returns its
        // absolute path.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "logs"), "app.log");
        assertEquals(file.getAbsolutePath(), Logger.getLogFileName());
        Logger.d("T", "hidden");
        Logger.enableDebugLevel(true);
        Logger.enableInfoLevel(true);
        Logger.d("T", "debug line");
        Logger.i("T", "info line");
        // Written while the error level is still off, so it must not reach the file.
        Logger.e("T", "error hidden", new RuntimeException("x"));
        Logger.enableErrorLevel(true);
        Logger.e("T", "failed", new RuntimeException("boom"));
        // After the file is disabled, even enabled levels write nothing to it, so "after" must be
        // absent.
        Logger.disableLogFile(true);
        Logger.d("T", "after");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(text.contains("hidden"));
        assertFalse(text.contains("after"));
        // A debug line is tag, tab, message and newline, with no timestamp. An info line puts a
        // timestamp such as 01/02/2024 03:04:05.678 between tag and message. An error line ends
        // the message with a colon and newline, then the stack trace.
        assertTrue(text.startsWith("T\tdebug line\n"));
        assertTrue(text.matches("(?s).*T\t\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\tinfo line\n.*"));
        assertTrue(text.contains("T\tfailed:\njava.lang.RuntimeException: boom"));
        assertFalse(Logger.isFileEnabled());
        Logger.enableAllLogLevels(false);
    }

    @Test
    public void netUtilsConvertsAndReadsThisMachine() throws Exception {
        // Two uppercase hex digits per byte with no separator, zero included, so 0x0A, 0xFF and 0
        // give "0AFF00".
        assertEquals("0AFF00", NetUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0}));
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0x96}, NetUtils.getUTF8Bytes("Ж"));
        assertNull(NetUtils.getUTF8Bytes(null));

        // A UTF-8 byte order mark is written before the text, and loadFileAsString must leave it
        // out of the returned string.
        File withBom = File.createTempFile("bom", ".txt");
        try (FileOutputStream out = new FileOutputStream(withBom)) {
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            out.write("Привет".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("Привет", NetUtils.loadFileAsString(withBom.getPath()));

        assertEquals("", NetUtils.getMACAddress("no-such-interface"));
        String expectedIp = "";
        // Every interface with a six-byte hardware address must give a MAC as six colon-separated
        // uppercase hex pairs. The same loop records the first non-loopback IPv4 address in
        // enumeration order.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = intf.getHardwareAddress();
            if (mac != null && mac.length == 6)
                assertTrue(NetUtils.getMACAddress(intf.getName()).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
            for (InetAddress addr : Collections.list(intf.getInetAddresses()))
                if (expectedIp.isEmpty() && addr instanceof Inet4Address && !addr.isLoopbackAddress())
                    expectedIp = addr.getHostAddress();
        }
        // With a name that matches no interface and IPv4 requested, the result must equal that
        // first address, or the empty string when the machine has none.
        assertEquals(expectedIp, NetUtils.getIPAddress("no-such-interface", true));
    }

    @Test
    public void parcelsComeBackEqual() {
        KeyEntry key = new KeyEntry();
        key.keycode = 66;
        key.type = 2;
        key.meta = "shift";
        Parcel p = Parcel.obtain();
        key.writeToParcel(p, 0);
        // Reading starts at the current position, which is at the end after writing, so the parcel
        // is rewound before the object is rebuilt. Objects are compared by toString.
        p.setDataPosition(0);
        assertEquals(key.toString(), KeyEntry.CREATOR.createFromParcel(p).toString());

        WifiConfig wifi = new WifiConfig();
        wifi.ssid = "net";
        wifi.hiddenSSID = true;
        wifi.SecurityMode = WifiConfig.SECURITY_WPA;
        wifi.static_networkPrefixLength = 24;
        wifi.proxy_port = "8080";
        wifi.isRandomMac = false;
        // A null list field is included so its round trip through the parcel is checked too.
        wifi.exclusionList = null;
        Parcel q = Parcel.obtain();
        wifi.writeToParcel(q, 0);
        q.setDataPosition(0);
        assertEquals(wifi.toString(), WifiConfig.CREATOR.createFromParcel(q).toString());
    }
}
