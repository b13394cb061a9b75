/*
 * Stand-in for the phone's idle screen, so the widget MIDlet runs in MicroEmulator: the Canvas
 * that shows an IdleItem (see IdleItem for what it hands on and why it ticks).
 */
package com.sonyericsson.lcdui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that shows one IdleItem centred on a BACKGROUND fill and forwards paint, keys,
 * visibility, size changes and commands to the item's bridge methods. start() runs a Timer that
 * only queues run() through callSerially, so each tick works on the event thread; close() sets
 * closed and cancels it. While another screen is current, run() paints the item into a scratch
 * image prefilled with SENTINEL and takes the display back once two ticks in a row change any
 * pixel.
 */
final class IdleScreen extends Canvas implements CommandListener, Runnable {

    private static final int TICK = 100;
    private static final int BACKGROUND = 0x203040;
    private static final int SENTINEL = 0x123456;

    final Display display;
    final IdleItem item;
    private final Timer timer = new Timer();
    private boolean closed;
    private boolean focused;
    private int width = -1;
    private int height = -1;
    private int drawnTicks;
    private int pressedKey;

    IdleScreen(Display display, IdleItem item) {
        this.display = display;
        this.item = item;
        setCommandListener(this);
    }

    void start() {
        timer.schedule(new TimerTask() {
            public void run() {
                display.callSerially(IdleScreen.this);
            }
        }, TICK, TICK);
    }

    void close() {
        closed = true;
        timer.cancel();
    }

    /** One tick, on the event thread. */
    public void run() {
        if (closed) {
            return;
        }
        if (isShown()) {
            drawnTicks = 0;
            repaint();
        } else if (itemDraws()) {
            if (++drawnTicks >= 2) {
                drawnTicks = 0;
                display.setCurrent(this);
            }
        } else {
            drawnTicks = 0;
        }
    }

    /** Paints the item into a scratch image and tells whether it drew anything. */
    private boolean itemDraws() {
        int w = item.contentWidth();
        int h = item.contentHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        Image scratch = Image.createImage(w, h);
        Graphics g = scratch.getGraphics();
        g.setColor(SENTINEL);
        g.fillRect(0, 0, w, h);
        try {
            item.paintContent(g, w, h);
        } catch (RuntimeException e) {
            return false;
        }
        int[] rgb = new int[w * h];
        scratch.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != SENTINEL) {
                return true;
            }
        }
        return false;
    }

    protected void paint(Graphics g) {
        int w = item.contentWidth();
        int h = item.contentHeight();
        if (w != width || h != height) {
            width = w;
            height = h;
            item.resized(w, h);
        }
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate((getWidth() - w) / 2, (getHeight() - h) / 2);
        g.clipRect(0, 0, w, h);
        item.paintContent(g, w, h);
    }

    /** Arrows traverse; the other keys reach the item only while the focus is in it. */
    protected void keyPressed(int keyCode) {
        int dir = direction(keyCode);
        if (dir != 0) {
            traverse(dir);
        } else if (focused) {
            pressedKey = keyCode;
            item.keyPress(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        int dir = direction(keyCode);
        if (dir != 0) {
            traverse(dir);
        } else if (focused) {
            item.keyRepeat(keyCode);
        }
    }

    /** Only for a key pressed here: MicroEmulator also sends the release of a soft key. */
    protected void keyReleased(int keyCode) {
        if (keyCode == pressedKey && keyCode != 0) {
            pressedKey = 0;
            item.keyRelease(keyCode);
        }
    }

    private void traverse(int dir) {
        int[] visRect = { 0, 0, item.contentWidth(), item.contentHeight() };
        if (item.traverseIn(dir, getWidth(), getHeight(), visRect)) {
            focused = true;
        } else if (focused) {
            focused = false;
            item.traverseAway();
        }
        repaint();
    }

    /** The Canvas direction of an arrow key, or 0. */
    private int direction(int keyCode) {
        if (keyCode >= 0) {
            return 0;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return action == UP || action == DOWN || action == LEFT || action == RIGHT ? action : 0;
    }

    protected void showNotify() {
        item.shown(true);
    }

    protected void hideNotify() {
        item.shown(false);
    }

    public void commandAction(Command command, Displayable displayable) {
        item.command(command);
    }
}
