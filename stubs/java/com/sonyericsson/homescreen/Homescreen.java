/*
 * Stand-in for the phone's homescreen API, so the homescreen MIDlet runs in MicroEmulator.
 * It only keeps the key listeners and prints the key labels; the emulator has no standby
 * screen of its own, so standby and its information are ignored.
 * pressKey(int) is not part of the phone's API: a test or driver uses it to press a
 * homescreen key. In MicroEmulator's window, F3 presses the key last set with setKey.
 */
package com.sonyericsson.homescreen;

import java.util.Vector;

/**
 * The phone's homescreen, shared by the homescreen MIDlets.
 */
public class Homescreen {

    private static Homescreen instance;

    private final Vector listeners = new Vector();

    Homescreen() {
    }

    static synchronized Homescreen getInstance() {
        if (instance == null) {
            instance = new Homescreen();
        }
        return instance;
    }

    /**
     * Shows or hides the phone's own standby information (clock, operator name).
     */
    public void setStandbyInformation(boolean show) {
    }

    /**
     * Puts a homescreen key with this id and label.
     */
    public void setKey(final int id, String label) {
        System.out.println("Homescreen: key " + id + " = " + label + " (F3 in the window)");
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(new java.awt.event.AWTEventListener() {
                public void eventDispatched(java.awt.AWTEvent event) {
                    if (event.getID() == java.awt.event.KeyEvent.KEY_PRESSED
                            && ((java.awt.event.KeyEvent) event).getKeyCode() == java.awt.event.KeyEvent.VK_F3) {
                        pressKey(id);
                    }
                }
            }, java.awt.AWTEvent.KEY_EVENT_MASK);
        }
    }

    public void addKeyListener(KeyListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void enterStandby() {
    }

    public void leaveStandby() {
    }

    /**
     * Presses the homescreen key with this id: every listener gets keyPressed(id).
     */
    public static void pressKey(int id) {
        Homescreen homescreen = getInstance();
        for (int i = 0; i < homescreen.listeners.size(); i++) {
            ((KeyListener) homescreen.listeners.elementAt(i)).keyPressed(id);
        }
    }
}
