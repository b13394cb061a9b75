package com.sonyericsson.o2calendar;

final class CalendarLoadThread extends Thread
{

    CalendarLoadThread(ApplicationData applicationdata)
    {
        calendar = applicationdata;
    }

    /**
     * On this thread, update runs first, then the refreshing flag is cleared so a later refresh can start.
     */
    public final void run()
    {
        calendar.update();
        ApplicationData.resetRefreshing(calendar, false);
    }

    private final ApplicationData calendar;
}
