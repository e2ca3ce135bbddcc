/*
 * Static helpers that hex-encode bytes, encode strings as UTF-8, read a whole file into a string,
 * and look up MAC or IP address text for network interfaces chosen by name prefix. The methods
 * share no state and can be called in any order. The two network lookups swallow every exception
 * and fall back to an empty string.
 */
package rs.cc;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtils {

    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        // Each byte is widened to int with its sign, so masking with 0xff maps it to 0..255; for
        // example byte -1 becomes 255 and then "FF".
        for (int aIn : in) {
            int b = aIn & 0xff;
            // Pads values below 16 to two digits, so 10 gives "0A" rather than "A".
            if (b < 16)
                builder.append("0");
            builder.append(Integer.toHexString(b).toUpperCase());
        }
        return builder.toString();
    }
    public static byte[] getUTF8Bytes(String str)
    {
        try
        {
            return str.getBytes("UTF-8");
        }catch (Exception e)
        {
            // Callers get null, not an exception, if the encoding fails.
            return null;
        }
    }
    public static String loadFileAsString(String filename) throws IOException {
        final int BUFLEN = 1024;
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            byte[] bytes = new byte[BUFLEN];
            boolean isUTF8 = false;
            int read,count=0;
            while((read=is.read(bytes)) != -1)
            {
                if (count == 0 && bytes[0] ==(byte) 0xEF && bytes[1] ==(byte)0xBB && bytes[2] ==(byte)0xBF)
                {
                    isUTF8 = true;
                    baos.write(bytes, 3, read-3); // drop UTF8 bom marker
                }
                else
                    baos.write(bytes, 0, read);
                count+=read;
            }
            return isUTF8 ? new String(baos.toByteArray(), "UTF-8") : new String(baos.toByteArray());
        } finally {
            // Close failures are ignored so they cannot replace the returned text or the read
            // error.
            try{ is.close(); } catch(Exception ignored){}
        }
    }

    /**
     * A null name picks the first interface listed. The first interface that matches decides the
     * result, so one with no hardware address gives "" without trying later interfaces. Output
     * looks like "AA:BB:CC:DD:EE:FF".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null && !intf.getName().startsWith(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                // Removes the colon left after the last byte.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) { } // eat exceptions
        return "";
    }
    /**
     * Skips loopback addresses and treats text without ':' as IPv4. With ipV4Only false, only IPv6
     * addresses are considered. It returns the first match on an interface whose name starts with
     * interfaceName; failing that, the first address of the right family seen on any interface;
     * failing that, "".
     */
    public static String getIPAddress(String interfaceName,boolean ipV4Only) {
        String result = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                Log.d("IP", intf.getName());
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        Log.d("IP", " " + sAddr);
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (ipV4Only) {
                            if (isIPv4)
                            {
                                if (result.isEmpty())
                                    result = sAddr;
                                if (intf.getName().startsWith(interfaceName))
                                    return sAddr;
                            }
                        } else if (!isIPv4){
                            // For example "fe80::1%wlan0" becomes "FE80::1" after this step and
                            // the upper-casing below.
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            sAddr = delim<0 ? sAddr : sAddr.substring(0, delim);
                            sAddr=sAddr.toUpperCase();
                            if (result.isEmpty())
                                result = sAddr;
                            if (intf.getName().startsWith(interfaceName))
                                return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // eat exceptions
        }
        return result;
    }
}
