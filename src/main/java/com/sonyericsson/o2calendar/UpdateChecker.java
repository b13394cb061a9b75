/*
 * Runs the update check on its own thread and then steers the screen. It reads the update path and
 * version from the controller, and it calls checkForUpdate only when both are non-null; that call
 * waits up to 30 seconds. If an update is found, it shows a message built from two strings, sets
 * refresh to the download action and update to the sign-in action, and refreshes the commands.
 * Otherwise it runs sign-in directly on this thread.
 */
package com.sonyericsson.o2calendar;

final class UpdateChecker extends Thread {

    private final ScreenHandler screen;
    
    UpdateChecker(final ScreenHandler screen) {
        
        this.screen = screen;
    }


    public final void run() {

        Log.log("updateRunnable.run()", 0);
        Log.log("Searching for updates...", 2);

        boolean updateAvailable = false;
        final String updatePath = ScreenHandler.getController(screen).getUpdatePath();
        final String midletVersion = ScreenHandler.getController(screen).getMidletVersion();

        // If either value is null, no check is made and control goes straight to sign-in.
        if (updatePath != null && midletVersion != null) {

            updateAvailable = ScreenHandler.getUpdateDownloader(screen).checkForUpdate(updatePath, midletVersion);
        }

        if (updateAvailable) {

            Log.log("New update available.", 2);

            ScreenHandler.getController(screen).setMessage(
                    new StringBuffer()
                            .append(ScreenHandler.getStrings(screen)[30])
                            .append(" ")
                            .append(Language.getInstance().labels[31])
                            .toString(), 6);

            ScreenHandler.getController(screen).setOnRefresh(ScreenHandler.getDownloadUpdateAction(screen));
            ScreenHandler.getController(screen).setOnUpdate(ScreenHandler.getSignInAction(screen));
            ScreenHandler.updateCommands(screen);
        } else {

            Log.log("No updates available.", 2);
            ScreenHandler.getSignInAction(screen).run();
        }
    }
}
