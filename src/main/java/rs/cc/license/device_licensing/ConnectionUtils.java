package rs.cc.license.device_licensing;

public class ConnectionUtils {
    /**
     * Has no body; LicensingManager calls it once, before registering its receiver.
     */
    public static void trustAll() {
        // HTTPS connections keep the platform's certificate and host name checks
    }
}
