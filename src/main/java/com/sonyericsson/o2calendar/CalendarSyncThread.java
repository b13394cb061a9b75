package com.sonyericsson.o2calendar;

import java.util.Vector;

final class CalendarSyncThread extends Thread
{

    CalendarSyncThread(ApplicationData applicationdata)
    {
        calendar = applicationdata;
    }

    /**
     * Loads a 10-slot window of the 30-slot day buffer, starting one day after the selected day.
     * For example, start 25 gives end (25+9)%30 = 4, and setState receives 5.
     */
    public final void run()
    {
        if(ApplicationData.getCalendarSync(calendar).isEnabled())
        {
            long l = calendar.getSelectedDay().toDate().getTime() + 86400000L;
            int i = ApplicationData.getBufferStartIndex(calendar);
            int j = (ApplicationData.getBufferStartIndex(calendar) + 10) - 1;
            j %= 30;
            // Loading and syncing work on a copy of the days Vector while the lock is held.
            ApplicationData.getLock(calendar).lock();
            Vector vector = new Vector();
            for(int k = 0; k < ApplicationData.getDays(calendar).size(); k++)
                vector.addElement(ApplicationData.getDays(calendar).elementAt(k));

            ApplicationData.loadDays(calendar, vector, i, j, l);
            // Checked again after loading, so sync that was disabled in the meantime skips
            // syncDays.
            if(ApplicationData.getCalendarSync(calendar).isEnabled())
                ApplicationData.syncDays(calendar, vector);
            ApplicationData.getLock(calendar).unlock();
            ApplicationData.setState(calendar, (ApplicationData.getBufferStartIndex(calendar) + 10) % 30);
        }
    }

    private final ApplicationData calendar;
}
