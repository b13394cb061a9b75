/*
 * Thread that, while the connector is connected, refreshes the next slice of ApplicationData's day
 * buffer. It copies the buffer under its lock, loads days into the copy, and swaps the copy in
 * only if the connection is still up. The buffer is treated as a ring of 30 slots filled 10 at a
 * time, and each run moves the start index on by 10.
 */
package com.sonyericsson.o2calendar;

import java.util.Vector;

final class CalendarSyncThread extends Thread
{

    CalendarSyncThread(ApplicationData applicationdata)
    {
        calendar = applicationdata;
    }

    public final void run()
    {
        if(ApplicationData.connectorOf(calendar).isConnected())
        {
            // Loading begins the day after the selected day; 86400000 ms is 24 hours.
            long startTime = calendar.getSelectedDay().toDate().getTime() + 86400000L;
            int firstIndex = ApplicationData.bufferStartIndexOf(calendar);
            int lastIndex = (ApplicationData.bufferStartIndexOf(calendar) + 10) - 1;
            // Wraps into the 30-slot ring: a start of 20 gives 29 and a start of 25 gives 4.
            lastIndex %= 30;
            ApplicationData.dayBufferLockOf(calendar).lock();
            Vector vector = new Vector();
            for(int k = 0; k < ApplicationData.dayBufferOf(calendar).size(); k++)
                vector.addElement(ApplicationData.dayBufferOf(calendar).elementAt(k));

            ApplicationData.loadDaysOf(calendar, vector, firstIndex, lastIndex, startTime);
            // A disconnect during loading leaves the old buffer in place and discards the copy.
            if(ApplicationData.connectorOf(calendar).isConnected())
                ApplicationData.replaceDayBuffer(calendar, vector);
            ApplicationData.dayBufferLockOf(calendar).unlock();
            // Advances 0→10→20→0 even when the copy was discarded.
            ApplicationData.changeBufferStartIndex(calendar, (ApplicationData.bufferStartIndexOf(calendar) + 10) % 30);
        }
    }

    private final ApplicationData calendar;
}
