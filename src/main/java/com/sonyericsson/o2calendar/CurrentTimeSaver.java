package com.sonyericsson.o2calendar;

final class CurrentTimeSaver extends Thread {

    private final ScreenHandler screen;
    
    CurrentTimeSaver(final ScreenHandler screen) {
        
        this.screen = screen;
    }

    
    public final void run() {

        ScreenHandler.getController(screen).gotoDay(System.currentTimeMillis(), true);
    }
}
