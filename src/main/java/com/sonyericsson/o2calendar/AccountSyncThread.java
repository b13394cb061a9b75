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
        ScreenHandler.getHomeScreenHelper(ScreenRefreshRunnable.getScreen(controller)).activate();
    }

    private final ScreenRefreshRunnable controller;
}
