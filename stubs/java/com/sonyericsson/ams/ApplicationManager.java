/*
 * Stand-in for the phone's application management (AMS) API, so the MIDlets run in
 * MicroEmulator. No other application runs in the emulator, and the installer only writes
 * the files it is given into a folder (see Installer).
 */
package com.sonyericsson.ams;

/**
 * Gives access to the installed applications and to the installer.
 */
public class ApplicationManager {

    private static final ApplicationManager instance = new ApplicationManager();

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
    public Application getApplication(String name, String vendor) {
        return new Application(name, vendor);
    }

    /**
     * Returns a new installer.
     */
    public Installer getInstaller(boolean silent) {
        return new Installer();
    }
}
