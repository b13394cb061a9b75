/*
 * Stand-in for the phone's application management (AMS) API, so the MIDlets run in
 * MicroEmulator. It keeps one Application per name, started until stopped, and the installer
 * only writes the files it is given into a folder (see Installer).
 */
package com.sonyericsson.ams;

/**
 * Gives access to the installed applications and to the installer.
 */
public class ApplicationManager {

    private static final ApplicationManager instance = new ApplicationManager();

    private final java.util.Hashtable applications = new java.util.Hashtable();

    private ApplicationManager() {
    }

    /**
     * Returns the application manager; never fails.
     */
    public static ApplicationManager getApplicationManager() {
        return instance;
    }

    /**
     * Returns the application with this name and vendor.
     */
    public synchronized Application getApplication(String name, String vendor) {
        if (!applications.containsKey(name)) {
            applications.put(name, new Application(name, vendor));
        }
        return (Application) applications.get(name);
    }

    /**
     * Returns a new installer.
     */
    public Installer getInstaller(boolean silent) {
        return new Installer();
    }
}
