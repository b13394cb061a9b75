/*
 * Wraps one event with its ApplicationData so that run hands the event to updateEvent, letting the
 * call be queued or run on another thread.
 */
package com.sonyericsson.o2calendar;

final class UpdateEventTask
    implements Runnable
{

    UpdateEventTask(ApplicationData applicationdata, CalendarEvent calendarevent)
    {
        calendar = applicationdata;
        event = calendarevent;
    }

    public final void run()
    {
        calendar.updateEvent(event);
    }

    private final CalendarEvent event;
    private final ApplicationData calendar;
}
