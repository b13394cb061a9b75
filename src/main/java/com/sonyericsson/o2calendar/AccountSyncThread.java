package com.sonyericsson.o2calendar;

/**
 * Background thread that activates the home-screen helper for the controller's screen.
 */
final class AccountSyncThread extends Thread
{

    AccountSyncThread(ScreenRefreshRunnable screenrefreshrunnable)
    {
        controller = screenrefreshrunnable;
    }

    public final void run()
    {
        ScreenHandler.getHelper(ScreenRefreshRunnable.getScreen(controller)).downloadUpdate();
    }

    private final ScreenRefreshRunnable controller;
}
