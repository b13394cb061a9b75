package unnamed;

import com.sonyericsson.o2calendar.CalendarEvent;

import java.util.Vector;

/**
 * Parses events from XML-response.
 */
public final class EventParser {

    /**
     * Parser that will be used.
     */
    private TagParser mParser = null;

    /**
     * Create event parser.
     */
    public EventParser() {
        if (mParser == null) {
            mParser = new TagParser();
        }
    }
    
    /**
     * Parse events.
     * @param xml xml to parse
     * @return events
     */
    public Vector parseEvents(final String xml) {

        // One TagParser is reused and setData switches its input, so i and j are offsets into
        // whichever source is current.
        mParser.setData(xml);
        CalendarEvent tmp;
        int i = 0;
        Vector events = new Vector(20);
        
        try {
            // Each pass finds the next cp:event after i, and the element lookups for that event
            // start at i.
            while (-1 != (i = mParser.findOpenTag(i, "cp:event"))) {
                tmp = new CalendarEvent();
                tmp.eventId = mParser.getTagValue(i, "cp:eventId");
                tmp.calendarId = mParser.getTagValue(i, "cp:calendarId");
                tmp.summary = mParser.getTagValue(i, "cp:summary");
                tmp.wowId = mParser.getTagValue(i, "cp:wowId");
                tmp.setStartTime(mParser.getTagValue(i, "cp:startTime"));
                tmp.setEndTime(mParser.getTagValue(i, "cp:endTime"));
                tmp.status = mParser.getTagValue(i, "cp:status");
                // A missing element gives false.
                tmp.allDay = "true".equalsIgnoreCase(
                        mParser.getTagValue(i, "cp:allDayEvent"));
                tmp.multiDay = "true".equalsIgnoreCase(
                        mParser.getTagValue(i, "cp:multiDayEvent"));

                String type = mParser.getTagValue(i, "cp:type");
                if (type != null) {
                    // Recurrence type becomes code 1 to 4. Anything else or a missing type gives
                    // 0.
                    if (type.equalsIgnoreCase("daily")) {
                        tmp.recurrenceType = 1;
                    } else if (type.equalsIgnoreCase("weekly")) {
                        tmp.recurrenceType = 2;
                    } else if (type.equalsIgnoreCase("monthly")) {
                        tmp.recurrenceType = 3;
                    } else if (type.equalsIgnoreCase("yearly")) {
                        tmp.recurrenceType = 4;
                    } else {
                        tmp.recurrenceType = 0;
                        tmp.recurrenceCount = 1;
                    }
                } else {
                    tmp.recurrenceType = 0;
                    tmp.recurrenceCount = 1;
                }
                // A missing or non-numeric cp:count keeps the count set above.
                try {
                    tmp.recurrenceCount = Integer.parseInt(mParser.getTagValue(i, "cp:count"));
                } catch (NumberFormatException e) {
                }
                
                final String attend = mParser.getTagValue(i, "cp:attendees");
                // Switches to the attendees fragment. The source must be set back to xml before i
                // is used again. A missing fragment adds no attendee.
                mParser.setData(attend);
                
                int j = 0;
                while (attend != null && j >= 0 && -1 != mParser.findOpenTag(j, "cp:attendee")) {
                    tmp.addAttendee(mParser.getTagValue(j, "cp:attendee"));
                    // Moves j past each closing tag so the next lookup finds the following
                    // attendee.
                    j = mParser.findCloseTag(j, "cp:attendee");
                }
                mParser.setData(xml);
                
                final String remind = mParser.getTagValue(i, "cp:reminder");
                
                // A missing or empty reminder skips reminder parsing.
                if (remind != null && remind.length() > 0) {
                    mParser.setData(remind);
                    j = 0;
                    final String trigger = mParser.getTagValue(0, "cp:trigger");
                    if (trigger != null) {
                        if (trigger.equalsIgnoreCase("oneHour")) {
                            // reminderIndex holds a code from 1 to 3, not a count of minutes.
                            tmp.reminderIndex = 1;
                            tmp.hasReminder = true;
                        } else if (trigger.equalsIgnoreCase("oneDay")) {
                            tmp.reminderIndex = 2;
                            tmp.hasReminder = true;
                        } else if (trigger.equalsIgnoreCase("oneWeek")) {
                            tmp.reminderIndex = 3;
                            tmp.hasReminder = true;
                        } else {
                            tmp.reminderIndex = 0;
                            tmp.hasReminder = false;
                        }
                    }  else {
                        tmp.reminderIndex = 0;
                        tmp.hasReminder = false;
                    }
                    
                    while (j >= 0 && -1 != mParser.findOpenTag(j, "cp:attendee")) {
                        tmp.addReminderAttendee(mParser.getTagValue(j, "cp:attendee"));
                        j = mParser.findCloseTag(j, "cp:attendee");
                    }
                }
                // Restores the full document so the next cp:event search from i is valid.
                mParser.setData(xml);

                
                events.addElement(tmp);
                
            }
        } catch (NullPointerException e) {
            // return what was parsed so far
            return events;
        }
        // Only reached on normal completion. The NullPointerException path leaves the last source
        // set.
        mParser.setData(null);
        return events;
    }
}
