package com.sonyericsson.o2calendar;

/**
 * Background thread that activates the home-screen helper for the refresh runnable's screen.
 */
final class AccountSyncThread extends Thread
{

    AccountSyncThread(ScreenRefreshRunnable screenrefreshrunnable)
    {
        refreshRunnable = screenrefreshrunnable;
    }

    public final void run()
    {
        ScreenHandler.getHelper(ScreenRefreshRunnable.getScreen(refreshRunnable)).downloadUpdate();
    }

    private final ScreenRefreshRunnable refreshRunnable;
}
