/*
 * Stand-in for the phone's homescreen API, so the homescreen MIDlet runs in MicroEmulator.
 */
package com.sonyericsson.homescreen;

/**
 * Receives the homescreen keys set with Homescreen.setKey(int, String).
 */
public interface KeyListener {

    /**
     * Called when the homescreen key with this id is pressed.
     */
    void keyPressed(int id);
}
