/*
 * Declares a public class that has no fields, constructors or methods.
 */
package rs.cc.license.device_licensing;

public class LicensingServerManager {
}
