package com.sonyericsson.o2calendar;

final class ScreenRefreshRunnable implements Runnable {

    private final ScreenHandler screen;
    
    ScreenRefreshRunnable(final ScreenHandler screen) {
        
        this.screen = screen;
    }
    
    
    public final void run() {

        ScreenHandler.getController(screen).setMessage(ScreenHandler.getStrings(screen)[29], 0);
        ScreenHandler.updateCommands(screen);
        new AccountSyncThread(this).start();
    }

    static ScreenHandler getScreen(ScreenRefreshRunnable runnable) {
        return runnable.screen;
    }
}
