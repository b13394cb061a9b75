/*
 * Shows message string 73, refreshes the screen's commands so they match it, then asks the
 * controller to sign in.
 */
package com.sonyericsson.o2calendar;

final class SignInRunnable implements Runnable {

    private final ScreenHandler screen;
    
    SignInRunnable(final ScreenHandler screen) {
        
        this.screen = screen;
    }


    public final void run() {

        ScreenHandler.getController(screen).setMessage(ScreenHandler.getStrings(screen)[73], 0);
        ScreenHandler.updateCommands(screen);
        ScreenHandler.getController(screen).signin();
    }
}
