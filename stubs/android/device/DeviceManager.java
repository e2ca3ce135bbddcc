package android.device;

/**
 * STAND-IN for the device SDK's DeviceManager: not the device's code. It answers from JVM system
 * properties that a run sets: getSettingProperty(name) reads the property name, getDeviceId() reads
 * "device.id" and getTIDSN() "device.tidsn"; unset gives null.
 */
public class DeviceManager {
    public String getDeviceId() {
        return getSettingProperty("device.id");
    }

    public String getTIDSN() {
        return getSettingProperty("device.tidsn");
    }

    public String getSettingProperty(String name) {
        return System.getProperty(name);
    }
}
