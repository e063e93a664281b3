/*
 * Empty class whose class object MainActivity locks while creating the device id.
 */
package app.install;

public final class DeviceUuidLock {
}
