/*
 * Stand-in for the phone's idle screen item API, so the widget MIDlet runs in MicroEmulator.
 *
 * The phone shows an IdleItem on its idle screen. Here the idle screen is IdleScreen, a plain
 * Canvas that setOnDisplay() makes current. It draws the item at its content size
 * (getPrefContentWidth/Height) in its middle, calls addedToDisplay/removedFromDisplay, and
 * hands the item paint, the arrow keys as traverse(), the other keys (only while the focus is
 * in the item, as on the phone) as keyPressed/Released/Repeated, showNotify/hideNotify,
 * sizeChanged when the content size changes, and the item's commands, which it shows as its
 * own (soft keys) and passes to the item's ItemCommandListener. Traversal: every arrow press
 * calls traverse(); the focus is in the item from a true answer on, and a false answer then
 * lets it leave and calls traverseOut(); a false answer while the focus is not in the item
 * changes nothing (the widget answers false as it steps from inactive or standby towards
 * displayed).
 *
 * MicroEmulator quirks it works around (in IdleScreen):
 * - CustomItem.repaint() and invalidate() are final and do nothing without a Form owner, so
 *   the idle screen repaints itself every 100 ms while it is current, and checks the size.
 * - Display.setCurrent(null) does nothing, so an app that leaves its full-screen Canvas with
 *   setCurrent(null) would stay there. While another Displayable is current, the idle screen
 *   asks the item every 100 ms to paint into a scratch image; once the item draws something
 *   on two ticks in a row, it is on the idle screen again (the widget draws only in its
 *   widget mode), and the idle screen makes itself current.
 */
package com.sonyericsson.lcdui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * An item shown on the phone's idle screen.
 */
public abstract class IdleItem extends CustomItem {

    /** The idle screen, while an item is on it. */
    private static IdleScreen current;

    private final Vector commands = new Vector();
    private ItemCommandListener commandListener;
    private IdleScreen screen;

    protected IdleItem(String label) {
        super(label);
    }

    /**
     * Puts the item on the idle screen of the display, in place of the one there; null only
     * takes the old one off.
     */
    public static void setOnDisplay(Display display, IdleItem item) {
        if (current != null) {
            IdleScreen old = current;
            current = null;
            old.close();
            old.item.screen = null;
            old.item.removedFromDisplay(old.display);
        }
        if (item == null) {
            return;
        }
        current = new IdleScreen(display, item);
        item.screen = current;
        for (int i = 0; i < item.commands.size(); i++) {
            current.addCommand((Command) item.commands.elementAt(i));
        }
        item.addedToDisplay(display);
        display.setCurrent(current);
        current.start();
    }

    /** Called when the item has been put on the idle screen. */
    protected void addedToDisplay(Display display) {
    }

    /** Called when the item has been taken off the idle screen. */
    protected void removedFromDisplay(Display display) {
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
        IdleScreen s = screen;
        if (s != null) {
            s.addCommand(command);
        }
    }

    public void removeCommand(Command command) {
        super.removeCommand(command);
        commands.removeElement(command);
        IdleScreen s = screen;
        if (s != null) {
            s.removeCommand(command);
        }
    }

    public void setItemCommandListener(ItemCommandListener listener) {
        super.setItemCommandListener(listener);
        commandListener = listener;
    }

    // Bridges for IdleScreen: the CustomItem callbacks are protected.

    final int contentWidth() {
        return getPrefContentWidth(-1);
    }

    final int contentHeight() {
        return getPrefContentHeight(-1);
    }

    final void paintContent(Graphics g, int w, int h) {
        paint(g, w, h);
    }

    final boolean traverseIn(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        return traverse(dir, viewportWidth, viewportHeight, visRect);
    }

    final void traverseAway() {
        traverseOut();
    }

    final void keyPress(int keyCode) {
        keyPressed(keyCode);
    }

    final void keyRelease(int keyCode) {
        keyReleased(keyCode);
    }

    final void keyRepeat(int keyCode) {
        keyRepeated(keyCode);
    }

    final void shown(boolean shown) {
        if (shown) {
            showNotify();
        } else {
            hideNotify();
        }
    }

    final void resized(int w, int h) {
        sizeChanged(w, h);
    }

    final void command(Command command) {
        if (commandListener != null) {
            commandListener.commandAction(command, this);
        }
    }
}
