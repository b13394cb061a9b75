/*
 * Stand-in for the phone's JSR 238 (Mobile Internationalization API), so the MIDlets run in
 * MicroEmulator. MicroEmulator loads javax.* classes from the JVM class path only, so this
 * class must be on -cp.
 */
package javax.microedition.global;

/**
 * Thrown when a locale is not supported.
 */
public class UnsupportedLocaleException extends RuntimeException {

    public UnsupportedLocaleException() {
    }

    public UnsupportedLocaleException(String message) {
        super(message);
    }
}
