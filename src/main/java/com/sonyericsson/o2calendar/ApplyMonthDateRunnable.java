/*
 * Passes the date shown in the month view to the controller's gotoDay with false, then sets the
 * controller state to the one popped from the screen's history.
 */
package com.sonyericsson.o2calendar;

final class ApplyMonthDateRunnable implements Runnable {

    private final ScreenHandler screen;
    
    ApplyMonthDateRunnable(final ScreenHandler screen) {
        
        this.screen = screen;
    }


    public final void run() {
        
        ScreenHandler.getController(screen).gotoDay(ScreenHandler.getMonthView(screen).getDate(), false);
        ScreenHandler.getController(screen).setState(((Integer) ScreenHandler.getHistory(screen).pop()).intValue());
    }
}
