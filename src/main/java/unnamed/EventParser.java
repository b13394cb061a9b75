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
                // Tags map onto fields with different names. For example, cp:eventId goes into
                // subject.
                tmp.subject = mParser.getTagValue(i, "cp:eventId");
                tmp.location = mParser.getTagValue(i, "cp:calendarId");
                tmp.details = mParser.getTagValue(i, "cp:summary");
                tmp.category = mParser.getTagValue(i, "cp:wowId");
                tmp.setStartTime(mParser.getTagValue(i, "cp:startTime"));
                tmp.setEndTime(mParser.getTagValue(i, "cp:endTime"));
                tmp.recurrenceRule = mParser.getTagValue(i, "cp:status");
                // A missing element gives false.
                tmp.allDay = "true".equalsIgnoreCase(
                        mParser.getTagValue(i, "cp:allDayEvent"));
                tmp.isPrivate = "true".equalsIgnoreCase(
                        mParser.getTagValue(i, "cp:multiDayEvent"));

                String type = mParser.getTagValue(i, "cp:type");
                if (type != null) {
                    // Recurrence type becomes code 1 to 4. Anything else or a missing type gives
                    // 0.
                    if (type.equalsIgnoreCase("daily")) {
                        tmp.busyStatus = 1;
                    } else if (type.equalsIgnoreCase("weekly")) {
                        tmp.busyStatus = 2;
                    } else if (type.equalsIgnoreCase("monthly")) {
                        tmp.busyStatus = 3;
                    } else if (type.equalsIgnoreCase("yearly")) {
                        tmp.busyStatus = 4;
                    } else {
                        tmp.busyStatus = 0;
                        tmp.classification = 1;
                    }
                } else {
                    tmp.busyStatus = 0;
                    tmp.classification = 1;
                }
                // A missing or non-numeric cp:count keeps the count set above.
                try {
                    tmp.classification = Integer.parseInt(mParser.getTagValue(i, "cp:count"));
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
                            // reminderMinutes holds a code from 1 to 3, not a count of minutes.
                            tmp.reminderMinutes = 1;
                            tmp.hasReminder = true;
                        } else if (trigger.equalsIgnoreCase("oneDay")) {
                            tmp.reminderMinutes = 2;
                            tmp.hasReminder = true;
                        } else if (trigger.equalsIgnoreCase("oneWeek")) {
                            tmp.reminderMinutes = 3;
                            tmp.hasReminder = true;
                        } else {
                            tmp.reminderMinutes = 0;
                            tmp.hasReminder = false;
                        }
                    }  else {
                        tmp.reminderMinutes = 0;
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
