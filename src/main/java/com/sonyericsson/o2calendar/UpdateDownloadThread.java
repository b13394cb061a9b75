package com.sonyericsson.o2calendar;

/**
 * Background thread that downloads the update for the screen of its download action.
 */
final class UpdateDownloadThread extends Thread
{

    UpdateDownloadThread(DownloadUpdateRunnable screenrefreshrunnable)
    {
        downloadAction = screenrefreshrunnable;
    }

    public final void run()
    {
        ScreenHandler.getUpdateDownloader(DownloadUpdateRunnable.getScreen(downloadAction)).downloadUpdate();
    }

    private final DownloadUpdateRunnable downloadAction;
}
