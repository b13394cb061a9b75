/*
 * Shows message string 29, refreshes the screen's commands so they match it, then leaves the
 * update download to a new UpdateDownloadThread.
 */
package com.sonyericsson.o2calendar;

final class DownloadUpdateRunnable implements Runnable {

    private final ScreenHandler screen;
    
    DownloadUpdateRunnable(final ScreenHandler screen) {
        
        this.screen = screen;
    }
    
    
    public final void run() {

        ScreenHandler.getController(screen).setMessage(ScreenHandler.getStrings(screen)[29], 0);
        ScreenHandler.updateCommands(screen);
        // The download runs on its own thread, which gets the screen back through getScreen.
        new UpdateDownloadThread(this).start();
    }

    static ScreenHandler getScreen(DownloadUpdateRunnable runnable) {
        return runnable.screen;
    }
}
