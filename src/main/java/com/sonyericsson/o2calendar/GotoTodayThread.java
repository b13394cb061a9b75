/*
 * Moves the controller to the day of the current system time, with the true flag, on its own
 * thread.
 */
package com.sonyericsson.o2calendar;

final class GotoTodayThread extends Thread {

    private final ScreenHandler screen;
    
    GotoTodayThread(final ScreenHandler screen) {
        
        this.screen = screen;
    }

    
    public final void run() {

        ScreenHandler.getController(screen).gotoDay(System.currentTimeMillis(), true);
    }
}
