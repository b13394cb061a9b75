/*
 * Feeds EventParser an events answer with three events and checks that an event without a count
 * value, or without its optional elements, is still kept with default values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import com.sonyericsson.o2calendar.CalendarEvent;

import org.junit.Test;

/** Events as the service's answer lists them, some without their optional elements. */
public class EventParserTest {

    private static String event(String summary, String rest) {
        // The eventId is the summary's length, so the three ids differ: 7, 5 and 8.
        return "<cp:event><cp:eventId>" + summary.length() + "</cp:eventId><cp:summary>" + summary
                + "</cp:summary><cp:startTime>2026-12-18 09:00:00</cp:startTime>"
                + "<cp:endTime>2026-12-18 10:00:00</cp:endTime>" + rest + "</cp:event>";
    }

    @Test
    public void anEventWithoutACountOrItsOptionalElementsIsKeptWithItsDefaults() {
        String full = "<cp:allDayEvent>false</cp:allDayEvent><cp:multiDayEvent>false</cp:multiDayEvent>"
                + "<cp:type>none</cp:type>";
        String lists = "<cp:attendees><cp:attendee>alice</cp:attendee></cp:attendees>"
                + "<cp:reminder><cp:trigger>oneHour</cp:trigger><cp:attendee>alice</cp:attendee></cp:reminder>";
        // Dentist has every element, Lunch has an empty count, and Swimming has only its type and
        // count.
        Vector events = new EventParser().parseEvents("<cp:events>"
                + event("Dentist", full + "<cp:count>1</cp:count>" + lists)
                + event("Lunch", full + "<cp:count></cp:count>" + lists)
                + event("Swimming", "<cp:type>none</cp:type><cp:count>1</cp:count>") + "</cp:events>");
        assertEquals(3, events.size());
        CalendarEvent lunch = (CalendarEvent) events.elementAt(1);
        assertEquals("Lunch", lunch.summary);
        // An empty count gives a recurrenceCount of 1.
        assertEquals(1, lunch.recurrenceCount);
        CalendarEvent swimming = (CalendarEvent) events.elementAt(2);
        assertEquals("Swimming", swimming.summary);
        assertFalse(swimming.allDay);
        // With no attendees element, the parser gives an empty array.
        assertEquals(0, swimming.getAttendees().length);
        assertFalse(swimming.hasReminder);
    }
}
