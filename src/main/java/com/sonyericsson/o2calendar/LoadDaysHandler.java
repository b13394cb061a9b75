package com.sonyericsson.o2calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the load of days from the response, ie it fills the days with content, a fairly complicated process.
 */

final class LoadDaysHandler implements ResponseHandler {
    // The day container.
    private final Vector dayList;

    /**
     * Inclusive index range into dayList that handleSuccess fills; the end may pass 29 when the
     * range wraps round the 30-slot ring, so slots are taken modulo 30.
     */
    private int startDay;
    private int endDay;

    private final ApplicationData controller;
    private Vector loadedEvents;

    public LoadDaysHandler(ApplicationData controller, Vector dayList, int startDay, int endDay) {
        super();

        this.controller = controller;

        Log.log("LoadDaysHandler()", 0);
        this.startDay = startDay;
        this.endDay = endDay;
        this.loadedEvents = new Vector();

        // Save our day container for later use
        this.dayList = dayList;
    }

    // -- ResponseHandler implementation --

    public final void handleSuccess(String result) {
        // dayList needs at least 30 entries, because the final loop clears the flags of indices
        // 0-29 whatever the range.
        Log.log("LoadDaysHandler.handleSuccess()", 0);

        // Parse failures are only logged. Events collected before the failure are still placed.
        try {
            Log.log(result, 0);

            // Parse the data and collect the CalendarEvent objects
            Enumeration enumeration = ApplicationData.eventParserOf(controller).parseEvents(result).elements();
            while (enumeration.hasMoreElements()) {
                CalendarEvent tmpEvent = (CalendarEvent)enumeration.nextElement();
                loadedEvents.addElement(tmpEvent);
            }
        } catch (Exception ex) {
            Log.log("Load days error:" + ex.toString(), 0);
        }

        // Now fill the days with the events, first we need a calendar to
        // check which day the event occur
        Calendar calendar = Calendar.getInstance();
        Date eventDate = calendar.getTime();
        CalendarEvent tmpEvent;

        // Loop through all events and place them in the correct day
        for (int eventCount = 0; eventCount < loadedEvents.size(); eventCount++) {
            tmpEvent = (CalendarEvent)loadedEvents.elementAt(eventCount);

            // Single-day events go to the single day with the same day and month.
            if (!tmpEvent.multiDay) {

                // Get the date of the event and place the event
                // in the correct day
                eventDate.setTime(tmpEvent.startTime);

                calendar.setTime(eventDate);
                int dayOfMonth = calendar.get(Calendar.DATE);

                // Loop though the present days and place the event
                // in the correct day
                for (int dayCount = startDay; dayCount <= endDay; dayCount++) {
                    CalendarDay day = (CalendarDay)dayList.elementAt(dayCount % 30);
                    // The first matching day wins. Events whose day is outside the range are not
                    // placed.
                    if (dayOfMonth == day.day && calendar.get(Calendar.MONTH) == day.month) {
                        day.addEvent(tmpEvent);
                        break;
                    }
                }
            } else {
                Date eventStartDate = new Date(tmpEvent.startTime);
                Date eventStopDate = new Date(tmpEvent.endTime);

                // Multi-day events span from midnight of their start day to 23:59:58 of their end
                // day, and are added to every day in range inside that span.
                calendar.setTime(eventStartDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long startTime = calendar.getTime().getTime();

                calendar.setTime(eventStopDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 58);
                long endTime = calendar.getTime().getTime();
                CalendarDay lastFullDay = new CalendarDay(endTime);
                CalendarDay day;

                // Loop though the present days and place the event on
                // every day within its time span.
                for (int dayCount = startDay; dayCount <= endDay; dayCount++) {
                    day = (CalendarDay)dayList.elementAt(dayCount % 30);

                    if (day.timestamp > startTime && day.timestamp < endTime) {
                        // The event is within this day
                        day.addEvent(tmpEvent);

                        // Days are expected in ascending order, so nothing after the last full day
                        // can match.
                        if (day.isSameDay(lastFullDay)) {
                            // No need to continue now.
                            break;
                        }
                    }
                }
            }
        }

        // Clear the flags of all days.
        for (int i = 0; i < 30; ++i) {
            ((CalendarDay)dayList.elementAt(i)).flagged = false;
        }
    }

    /**
     * A failed load leaves the days unchanged.
     */
    public final void handleFailure(Vector error) {
        Log.log("LoadDaysHandler.handleFailure()", 0);
    }
}
