/*
 * Lets a screen repaint be passed where a Runnable is expected; run only calls repaint.
 */
package com.sonyericsson.o2calendar;

final class RepaintRunnable implements Runnable {

    private final ScreenHandler screen;
    
    RepaintRunnable(final ScreenHandler screen) {
        
        this.screen = screen;
    }


    public final void run() {

        screen.repaint();
    }
}
