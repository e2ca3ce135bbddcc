/*
 * Gathers the device maker, model and a serial number from the platform when constructed, then
 * packs them with a fixed product name into a Base64 string that identifies the device to the
 * license check. The constructor fills the fields that createDeviceUUID reads. The encoded value
 * is cached for getDeviceUuidString only after createDeviceUUID succeeds.
 */
package rs.cc.license.device_license;

import android.device.DeviceManager;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import rs.cc.Logger;

public class DeviceLicenseInfo
{
    private final String TAG = "RSRDP3DeviceLicInf";


    /**
     * Stays "unknown" when no source below yields a usable value.
     */
    public String serialNumber = "unknown";
    public String manufacture = "";

    public String model = "";

    public static final String appName = "rsrdp3";
    private String deviceUuidString = "";

    public DeviceLicenseInfo()
    {
        manufacture = Build.MANUFACTURER;
        model = Build.MODEL;


        // Candidates in priority order; the first usable one wins in the loop at the end, so
        // reordering the blocks changes which serial is chosen.
        ArrayList<String> serials = new ArrayList<>();
        DeviceManager  deviceManager = new DeviceManager();

        // Попытка получить серийный номер разными способами
        try {
            // Each source sits in its own try, so a missing method or unreadable property on this
            // device only skips that candidate; a null result is still added and filtered out
            // later.
            String sn = deviceManager.getDeviceId();
            Logger.d(TAG, "getDeviceId: " + sn);
            serials.add(sn);
        } catch (Throwable t) {
            Logger.e(TAG, "getDeviceId: ", t);
        }

        try {
            String josn = deviceManager.getTIDSN();
            Logger.d(TAG, "getTIDSN: " + josn);
            serials.add(josn);
        } catch (Throwable t) {}

        try {
            String pjb = deviceManager.getSettingProperty("ro.serialno");
            Logger.d(TAG, "ro.serialno: " + pjb);
            serials.add(pjb);
        } catch (Throwable t) {
            Logger.e(TAG, "ro.serialno: ", t);
        }

        try {
            String smarty = deviceManager.getSettingProperty("ro.boot.serialno");
            Logger.d(TAG, "ro.boot.serialno: " + smarty);
            serials.add(smarty);
        } catch (Throwable t) {
            Logger.e(TAG, "ro.boot.serialno: ", t);
        }

        try {
            String quain1 = deviceManager.getSettingProperty("persist.sys.product.serialno");
            Logger.d(TAG, "persist.sys.product.serialno: " + quain1);
            serials.add(quain1);
        } catch (Throwable t) {
            Logger.e(TAG, "persist.sys.product.serialno: ", t);
        }

        try {
            String quain2 = deviceManager.getSettingProperty("persist.sys.device.sn");
            Logger.d(TAG, "persist.sys.device.sn: " + quain2);
            serials.add(quain2);
        } catch (Throwable t) {
            Logger.e(TAG, "persist.sys.device.sn: ", t);
        }

        try {
            String bs = Build.SERIAL;
            Logger.d(TAG, "Build.SERIAL: " + bs);
            serials.add(bs);
        } catch (Exception e) {
            Logger.e(TAG, "Build.SERIAL: ", e);
        }

        try {
            // getSerial exists only from API 26, so older releases rely on Build.SERIAL above; it
            // can throw a SecurityException without the needed permission, which the catch
            // absorbs.
            if (Build.VERSION.SDK_INT >= 26) {
                String bgs = Build.getSerial();
                Logger.d(TAG, "Build.getSerial: " + bgs);
                serials.add(bgs);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Build.getSerial: ", e);
        }


        String serial_ = "unknown";
        for (String str : serials) {
            // Skips null, empty and the literal placeholders "null" and "unknown" in any letter
            // case; for example the candidates null, "", "UNKNOWN", "ABC123" yield "ABC123".
            if (str != null && !str.isEmpty() && !str.equalsIgnoreCase("null") && !str.equalsIgnoreCase("unknown")) {
                serial_ = str;
                break;
            }
        }
        serialNumber = serial_;
    }

    /**
     * Serializes serial, vendor, product and model as java.util.Properties text, encodes it as
     * UTF-8 and then as single-line Base64, caches the result in deviceUuidString and returns it;
     * if either step fails it returns "" and leaves the cached value unchanged.
     */
    public String createDeviceUUID()
    {
        Properties properties = new java.util.Properties();
        properties.setProperty("serial", serialNumber);
        properties.setProperty("vendor", manufacture);
        properties.setProperty("product", appName);
        properties.setProperty("model", model);

        Logger.d(TAG, "serial: " + serialNumber);
        Logger.d(TAG, "manufacture: " + manufacture);
        Logger.d(TAG, "appName: " + appName);
        Logger.d(TAG, "model: " + model);

        StringWriter out = new StringWriter();
        try {
            // store writes the "store" comment and a timestamp line before the entries, so the
            // encoded result can differ between calls even on the same device; entry order follows
            // the Properties table, not the order of the setProperty calls above.
            properties.store(out, "store");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        String propertiesStr = out.getBuffer().toString();
        byte[] byteArray = null;
        try {
            byteArray = propertiesStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "createDeviceUUID: ", e);
            return "";
        }

        // NO_WRAP keeps the output on one line with no line breaks, since LicenseVerify appends it
        // to a request URL.
        deviceUuidString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        Logger.d(TAG, deviceUuidString);

        return deviceUuidString;
    }

    /**
     * Returns "" until createDeviceUUID has succeeded on this instance.
     */
    public String getDeviceUuidString() {
        return deviceUuidString;
    }
}
