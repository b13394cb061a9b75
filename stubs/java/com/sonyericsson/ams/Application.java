/*
 * Stand-in for the phone's application management (AMS) API, so the MIDlets run in
 * MicroEmulator. An application counts as started until stop() is called.
 */
package com.sonyericsson.ams;

/**
 * An installed application.
 */
public class Application {

    private final String name;
    private final String vendor;
    private boolean started = true;

    Application(String name, String vendor) {
        this.name = name;
        this.vendor = vendor;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        System.out.println("Application: stop " + name + " (" + vendor + ")");
        started = false;
    }
}
