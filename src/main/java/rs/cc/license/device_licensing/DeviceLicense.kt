/*
 * Builds a license string by writing serial, vendor, a fixed product name and model into Java
 * Properties text, then Base64-encoding it. The result is also kept in deviceUuidString.
 */
package rs.cc.license.device_licensing

import android.os.Build
import java.io.IOException
import java.io.StringWriter
import java.util.Base64
import java.util.Properties

class DeviceLicense {

    private val appName = "rsrdp3"
    var serial: String = ""
    var manufacture: String = ""
    var model: String = ""
    var deviceUuidString: String = ""
        /**
         * Stays empty until createDeviceLicense succeeds on API 26 or later.
         */
        private set

    fun createDeviceLicense(serial: String, manufacture: String, model: String): String {
        this.serial = serial
        this.manufacture = manufacture
        this.model = model

        val prop = Properties()
        prop["serial"] = serial
        prop["vendor"] = manufacture
        prop["product"] = appName
        prop["model"] = model

        val writer = StringWriter()

        try {
            // store also writes a timestamp comment line, so identical inputs encode differently
            // on each call.
            prop.store(writer, "store")
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }

        // On older API levels the stored value is left unchanged
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceUuidString = Base64.getEncoder().encodeToString(writer.buffer.toString().toByteArray())
            return deviceUuidString
        }

        // Callers get the same empty string here as on a store failure.
        return ""

    }
}
