/*
 * Holds one calendar entry (ids, summary, start and end times in epoch milliseconds, status,
 * all-day and multi-day flags, recurrence, attendees and reminder settings) and moves it to and
 * from a RecordDatabase. writeTo and readFrom use the same field order, so a record written by one
 * reads back with the other, and a change to either order needs the same change in the other. The
 * two name lists live in private Vectors that callers reach only through add, clear and array-copy
 * methods. addReminderAttendee only accepts names already in the attendee list. copyFrom
 * duplicates an event into this one's own lists.
 */
package com.sonyericsson.o2calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class CalendarEvent
{

    public CalendarEvent()
    {
        // Uses the current time as the day, so a default event falls on today at noon with an
        // empty calendarId.
        this(System.currentTimeMillis(), 12, 0, "");
    }

    /**
     * Start and end are both set to noon on timestamp's day, in the default time zone. Seconds and
     * milliseconds are kept from timestamp, so 09:41:27.500 becomes 12:00:27.500.
     */
    public CalendarEvent(long timestamp, int hour, int minute, String calendarId)
    {
        // reminderValues and reminderLabels are parallel four-entry tables with "none" at index 0,
        // which matches the default reminderIndex of 0 and the rule in readFrom that only a
        // non-zero index counts as a reminder.
        reminderValues = (new int[] {
            82, 83, 84, 85
        });
        reminderLabels = (new String[] {
            "none", "oneHour", "oneDay", "oneWeek"
        });
        // recurrenceTypes and recurrenceUnits are parallel five-entry tables; the default
        // recurrenceType of 0 lines up with "none" and its empty unit.
        recurrenceTypes = (new String[] {
            "none", "daily", "weekly", "monthly", "yearly"
        });
        recurrenceUnits = (new String[] {
            "", "Days", "Weeks", "Months", "Years"
        });
        (new String[1])[0] = "Text message";
        // Both lists start with room for 5 names and grow 5 at a time.
        attendees = new Vector(5, 5);
        reminderAttendees = new Vector(5, 5);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        // Start and end are equal, so a new event has zero length until a caller sets endTime.
        startTime = endTime = calendar.getTime().getTime();
        eventId = "";
        this.calendarId = calendarId;
        summary = "";
        // groupId is the only string left null; writeTo and readFrom neither save nor load it, and
        // only copyFrom carries it over.
        groupId = null;
        wowId = "";
        status = "";
        recurrenceType = 0;
        recurrenceCount = 1;
        reminderIndex = 0;
    }

    /**
     * Attendees are appended, not replaced, so call this on a fresh or cleared event. Any non-zero
     * reminderIndex sets hasReminder.
     */
    public final void readFrom(RecordDatabase recorddatabase)
    {
        // The reads follow writeTo's order exactly: four strings, two longs, status, two booleans,
        // two ints, a count and that many attendees, reminderIndex, a count and that many reminder
        // attendees, then version.
        eventId = recorddatabase.loadString();
        calendarId = recorddatabase.loadString();
        summary = recorddatabase.loadString();
        wowId = recorddatabase.loadString();
        startTime = recorddatabase.loadLong();
        endTime = recorddatabase.loadLong();
        status = recorddatabase.loadString();
        allDay = recorddatabase.loadBoolean();
        multiDay = recorddatabase.loadBoolean();
        recurrenceType = recorddatabase.loadInt();
        recurrenceCount = recorddatabase.loadInt();
        // count is the length prefix written by writeTo; a count of 0 adds nothing and moves
        // straight on to the next field.
        int count = recorddatabase.loadInt();
        for(int j = 0; j < count; j++)
        {
            attendees.addElement(recorddatabase.loadString());
        }

        reminderIndex = recorddatabase.loadInt();
        hasReminder = reminderIndex != 0;
        count = recorddatabase.loadInt();
        for(int k = 0; k < count; k++)
        {
            reminderAttendees.addElement(recorddatabase.loadString());
        }

        // version is the last field, and only readFrom and copyFrom set it.
        version = recorddatabase.loadInt();
    }

    public final void writeTo(RecordDatabase recorddatabase)
    {
        // contactName, contactEmail, groupId and hasReminder are not written, so they do not
        // survive a save and load.
        recorddatabase.saveString(eventId);
        recorddatabase.saveString(calendarId);
        recorddatabase.saveString(summary);
        recorddatabase.saveString(wowId);
        recorddatabase.saveLong(startTime);
        recorddatabase.saveLong(endTime);
        // A null status is replaced by "" in the field itself before it is saved, so the event is
        // changed as well as the record.
        if(status == null)
            status = "";
        recorddatabase.saveString(status);
        recorddatabase.saveBoolean(allDay);
        recorddatabase.saveBoolean(multiDay);
        recorddatabase.saveInt(recurrenceType);
        recorddatabase.saveInt(recurrenceCount);
        // Each list is written as its size followed by its entries, the prefix that readFrom uses
        // as its loop count.
        recorddatabase.saveInt(attendees.size());
        for(int i = 0; i < attendees.size(); i++)
            recorddatabase.saveString((String)attendees.elementAt(i));

        recorddatabase.saveInt(reminderIndex);
        recorddatabase.saveInt(reminderAttendees.size());
        for(int j = 0; j < reminderAttendees.size(); j++)
            if(reminderAttendees.elementAt(j) != null)
                recorddatabase.saveString((String)reminderAttendees.elementAt(j));

        // A newly constructed event writes version 0, because nothing else assigns the field.
        recorddatabase.saveInt(version);
    }

    public final void addAttendee(String attendee)
    {
        attendees.addElement(attendee);
    }

    public final String[] getAttendees()
    {
        // Each call returns a new array, so changing the array does not change the event's list.
        String result[] = new String[attendees.size()];
        for(int i = 0; i < attendees.size(); i++)
            result[i] = (String)attendees.elementAt(i);

        return result;
    }

    public final String[] getReminderAttendees()
    {
        String result[] = new String[reminderAttendees.size()];
        for(int i = 0; i < reminderAttendees.size(); i++)
            result[i] = (String)reminderAttendees.elementAt(i);

        return result;
    }

    public final void addReminderAttendee(String attendee)
    {
        // The check ignores case, but the string stored is the argument as given, so its case can
        // differ from the matching attendee. A name not in the list is dropped without notice, a
        // null argument matches nothing, and duplicates are not checked.
        boolean isAttendee = false;
        for(int i = 0; i < attendees.size(); i++)
            if(((String)attendees.elementAt(i)).equalsIgnoreCase(attendee))
            {
                isAttendee = true;
                break;
            }

        if(isAttendee)
            reminderAttendees.addElement(attendee);
    }

    public final void setStartTime(String text)
    {
        // Null or badly formed text still assigns a value: the current time or 0, as
        // parseTimestamp describes.
        startTime = parseTimestamp(text);
    }

    public final void setEndTime(String text)
    {
        endTime = parseTimestamp(text);
    }

    /**
     * Reads fixed positions of a 19-character text: year at 0–3, month at 5–6, day at 8–9, hour at
     * 11–12, minute at 14–15 and second at 17–18. The separator characters are never checked. Any
     * other length, or null, returns the current time that getInstance supplied. A non-numeric
     * field returns 0. Out-of-range numbers are not rejected, because Calendar is lenient by
     * default, so month 13 rolls into January of the next year.
     */
    private static long parseTimestamp(String text)
    {
        Calendar calendar = Calendar.getInstance();
        if(text != null && text.length() == 19)
            try
            {
                // MONTH is 0-based, hence the -1.
                calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
                // substring(17) runs to the end, which is two characters because the length is 19.
                calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(17)));
                // Zeroing milliseconds makes equal texts give equal timestamps.
                calendar.set(Calendar.MILLISECOND, 0);
            }
            catch(NumberFormatException e)
            {
                return 0L;
            }
        return calendar.getTime().getTime();
    }

    /**
     * Debug text. It prints hasReminder, but not reminderIndex or version.
     */
    public final String toString()
    {
        StringBuffer stringbuffer = new StringBuffer(256);
        stringbuffer.append("EVENT\n");
        // One line per field; a null string field prints as "null".
        stringbuffer.append((new StringBuffer()).append(eventId).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(calendarId).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(summary).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(wowId).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(startTime).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(endTime).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(status).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(allDay).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(multiDay).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(recurrenceType).append("\n").toString());
        stringbuffer.append((new StringBuffer()).append(recurrenceCount).append("\n").toString());
        stringbuffer.append("ATTENDEES\n");
        for(int i = 0; i < attendees.size(); i++)
        {
            stringbuffer.append(attendees.elementAt(i));
            stringbuffer.append("\n");
        }

        stringbuffer.append((new StringBuffer()).append(hasReminder).append("\n").toString());
        stringbuffer.append("REMINDER ATTENDEES\n");
        for(int j = 0; j < reminderAttendees.size(); j++)
        {
            stringbuffer.append((String)reminderAttendees.elementAt(j));
            stringbuffer.append("\n");
        }

        return stringbuffer.toString();
    }

    public final void clearAttendees()
    {
        attendees.removeAllElements();
    }

    public final void clearReminderAttendees()
    {
        reminderAttendees.removeAllElements();
    }

    public final void copyFrom(CalendarEvent calendarevent)
    {
        // A null source leaves this event unchanged.
        if(calendarevent != null)
        {
            eventId = calendarevent.eventId;
            calendarId = calendarevent.calendarId;
            summary = calendarevent.summary;
            groupId = calendarevent.groupId;
            wowId = calendarevent.wowId;
            startTime = calendarevent.startTime;
            endTime = calendarevent.endTime;
            status = calendarevent.status;
            allDay = calendarevent.allDay;
            multiDay = calendarevent.multiDay;
            recurrenceType = calendarevent.recurrenceType;
            recurrenceCount = calendarevent.recurrenceCount;
            // Clearing first makes the copy replace the lists rather than append to them, unlike
            // readFrom. The source's entries go into this event's own Vectors, so later adds or
            // clears on either event do not affect the other. contactName, contactEmail and the
            // lookup tables are not copied.
            attendees.removeAllElements();
            for(int i = 0; i < calendarevent.attendees.size(); i++)
                attendees.addElement(calendarevent.attendees.elementAt(i));

            hasReminder = calendarevent.hasReminder;
            reminderAttendees.removeAllElements();
            for(int j = 0; j < calendarevent.reminderAttendees.size(); j++)
                reminderAttendees.addElement(calendarevent.reminderAttendees.elementAt(j));

            reminderIndex = calendarevent.reminderIndex;
            version = calendarevent.version;
        }
    }

    public boolean allDay;
    public boolean multiDay;
    /**
     * Set from reminderIndex by readFrom but never saved, so after a write and a read it is
     * rebuilt from reminderIndex alone.
     */
    public boolean hasReminder;
    public long startTime;
    public long endTime;
    public String eventId;
    public String calendarId;
    public String summary;
    public String groupId;
    public String wowId;
    public String contactName;
    public String contactEmail;
    public int recurrenceType;
    public int recurrenceCount;
    public int reminderIndex;
    public int reminderValues[];
    public String reminderLabels[];
    public String status;
    public String recurrenceTypes[];
    public String recurrenceUnits[];
    /**
     * Reached only through the add, get and clear methods; getAttendees returns a copy.
     */
    private Vector attendees;
    private Vector reminderAttendees;
    private int version;
}
