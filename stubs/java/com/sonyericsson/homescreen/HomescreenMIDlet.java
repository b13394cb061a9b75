/*
 * Stand-in for the phone's homescreen API, so the homescreen MIDlet runs in MicroEmulator.
 */
package com.sonyericsson.homescreen;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that runs as part of the homescreen.
 */
public abstract class HomescreenMIDlet extends MIDlet {

    /**
     * Returns the phone's homescreen (there is one).
     */
    protected Homescreen getHomescreen() {
        return Homescreen.getInstance();
    }
}
