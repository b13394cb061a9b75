package com.sonyericsson.o2calendar;

final class CalendarLoadThread extends Thread
{

    CalendarLoadThread(ApplicationData applicationdata)
    {
        calendar = applicationdata;
    }

    /**
     * On this thread, update runs first, then refreshConnection with false.
     */
    public final void run()
    {
        calendar.update();
        ApplicationData.refreshConnection(calendar, false);
    }

    private final ApplicationData calendar;
}
