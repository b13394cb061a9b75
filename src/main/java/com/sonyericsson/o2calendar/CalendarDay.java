package com.sonyericsson.o2calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The Class that controls the Days that have events.
 */
public final class CalendarDay {

    public int day;

    public int month;

    public int year;

    public long timestamp;

    public long lastModified;

    public boolean flagged;

    private int weekDay;

    private Vector events;

    /**
     * Instantiates a new calendar day for right now.
     */
    public CalendarDay() {
        this(System.currentTimeMillis(), false);
    }

    /**
     * Instantiates a new calendar day for the give timestamp.
     * 
     * @param timestamp timestamp
     */
    public CalendarDay(final long timestamp) {

        this(timestamp, false);
    }
    
    /**
     * Instantiates a new calendar day for the give timestamp.
     * 
     * @param timestamp timestamp
     * @param today not used; the flag always starts cleared
     */
    private CalendarDay(long timestamp, boolean today) {
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));

        weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        flagged = false;

        this.timestamp = timestamp;
        this.lastModified = System.currentTimeMillis();

        events = new Vector(10);
    }

    /**
     * Instantiates a new calendar day.
     * 
     * @param weekDay
     *            the week day
     * @param day
     *            the day
     * @param month
     *            the month of the year
     * @param year
     *            the year
     * @param today
     *            If true, the flag is set to always be displayed
     */
    public CalendarDay(final int weekDay, final int day, final int month, final int year,
            final boolean today) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        timestamp = calendar.getTime().getTime();

        this.lastModified = System.currentTimeMillis();
        this.weekDay = weekDay;
        this.day = day;
        this.month = month;
        this.year = year;
        this.flagged = today;

        events = new Vector(10);
    }

    /**
     * Write to.
     * 
     * @param rs
     *            the Record Store to write the calendar day data.
     */
    public final void writeTo(final RecordDatabase rs) {

        rs.saveLong(this.timestamp);
        rs.saveInt(this.weekDay);
        rs.saveInt(this.day);
        rs.saveInt(this.month);
        rs.saveInt(this.year);

        int numEvents = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.elementAt(i) != null) {
                numEvents++;
            }
        }

        rs.saveInt(numEvents);

        for (int i = 0; i < events.size(); i++) {

            if (events.elementAt(i) != null) {

                ((CalendarEvent) events.elementAt(i)).writeTo(rs);
            }
        }
    }

    /**
     * Read from.
     * 
     * @param rs
     *            the RS
     */
    public final void readFrom(final RecordDatabase rs) {

        timestamp = rs.loadLong();
        weekDay = rs.loadInt();
        day = rs.loadInt();
        month = rs.loadInt();
        year = rs.loadInt();

        int numEvents = rs.loadInt();

        for (int i = 0; i < numEvents; i++) {
            
            CalendarEvent event = new CalendarEvent();
            event.readFrom(rs);
            this.addEvent(event);
        }
    }

    /**
     * Adds an event to this day.
     * 
     * @param event
     *            the event
     */
    public final void addEvent(final CalendarEvent event) {

        boolean added = false;

        for (int i = 0; i < this.events.size(); i++) {

            if (event.allDay || event.multiDay) {

                this.events.insertElementAt(event, 0);
                added = true;
                break;

            } else if (event.startTime < ((CalendarEvent) this.events.elementAt(i)).startTime) {

                this.events.insertElementAt(event, i);
                added = true;
                break;
            }
        }

        if (!added) {

            this.events.addElement(event);
        }

        lastModified = System.currentTimeMillis();
    }

    /**
     * Remove event.
     * 
     * @param event
     *            the event
     */
    public final void removeEvent(final CalendarEvent event) {

        events.removeElement(event);
        lastModified = System.currentTimeMillis();
    }

    /**
     * Gets the events for the calendar day.
     * 
     * @return the events
     */
    public final Enumeration getEvents() {
        return this.events.elements();
    }

    /**
     * Gets the event count.
     * 
     * @return the event count
     */
    public final int getEventCount() {
        return this.events.size();
    }

    /**
     * Gets the date at noon of this day in the default time zone.
     * 
     * @return the date
     */
    public final Date toDate() {

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
    
    /**
     * Returns true if the given day has the same week day, day, month and year.
     * 
     * @param day date to check
     * @return true for match
     */
    public final boolean isSameDay(CalendarDay day) {

        if (day == null) {
            
            return false;
        }
        
        if (this.weekDay == day.weekDay && this.day == day.day && this.month == day.month && this.year == day.year) {

            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if the given object is a CalendarDay for the same day.
     * 
     * @param day date to check
     * @return true for match
     */
    public final boolean equals(Object day) {

        if (day == null) {
            
            return false;   
        }
        
        if (day instanceof CalendarDay) {
        
            return this.isSameDay((CalendarDay) day);
        }

        return false;
    }
    
    public final int hashCode() {
        
        return (int) (this.timestamp & 0x00FFFFFF) ^ (int) (this.timestamp >> 32);
    }
}
