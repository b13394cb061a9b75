/*
 * Checks that the homescreen build reaches state 7, shows Disclaimer as label 71 and paints it,
 * and that the calendar, member, event and error parsers read the service's XML documents into the
 * expected fields.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import com.sonyericsson.o2calendar.CalendarEvent;
import com.sonyericsson.o2calendar.CalendarInfo;
import com.sonyericsson.o2calendar.CalendarOwnerInfo;

import unnamed.CalendarListParser;
import unnamed.ErrorResponseParser;
import unnamed.EventParser;
import unnamed.MemberParser;

public class BuildTest {

    @Test
    public void homescreenStartsAndPaintsTheDisclaimerWithItsLabels() throws Exception {
        Phone.wipe();
        Service service = new Service();
        Phone phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(7);
        assertEquals("Disclaimer", phone.label(71));
        // Gives the screen time to be painted before the shot is taken.
        Thread.sleep(500);
        BufferedImage shot = phone.shot();
        int dark = 0;
        // Scans rows 100 to 249 across 240 columns, 36000 pixels, counting those whose low (blue)
        // byte is below 0xC0; more than 500 of them means text was drawn.
        for (int y = 100; y < 250; y++) {
            for (int x = 0; x < 240; x++) {
                dark += (shot.getRGB(x, y) & 0xFF) < 0xC0 ? 1 : 0;
            }
        }
        assertTrue("the disclaimer text is painted", dark > 500);
        phone.stop();
        service.stop();
    }

    @Test
    public void theParsersReadTheServiceDocuments() {
        Vector calendars = new CalendarListParser().parseCalendars(
                "<cp:calendars><cp:calendar><cp:calendarId>family</cp:calendarId><cp:ownerId>alice</cp:ownerId></cp:calendar>"
                + "<cp:calendar><cp:calendarId>work</cp:calendarId><cp:ownerId>bob</cp:ownerId></cp:calendar></cp:calendars>");
        assertEquals(2, calendars.size());
        // Entries keep document order, so index 1 is the second calendar, work, owned by bob.
        assertEquals("work", ((CalendarOwnerInfo) calendars.elementAt(1)).name);
        assertEquals("bob", ((CalendarOwnerInfo) calendars.elementAt(1)).owner);

        Vector members = new MemberParser().parseMembers("<cp:members><cp:member><cp:famcMemberId>bob</cp:famcMemberId>"
                + "<cp:famcDisplayName>Bob</cp:famcDisplayName><cp:famcEmail>b@x</cp:famcEmail><cp:famcMsisdn>+44</cp:famcMsisdn>"
                + "<cp:famcColor>#0066CC</cp:famcColor><cp:famcNetwork>noneo2</cp:famcNetwork></cp:member></cp:members>");
        CalendarInfo bob = (CalendarInfo) members.elementAt(0);
        assertEquals("Bob", bob.name);
        // The #RRGGBB color text becomes the int 0x0066CC.
        assertEquals(0x0066CC, bob.color);
        assertEquals(1, bob.kind);

        Vector events = new EventParser().parseEvents("<cp:events><cp:event><cp:eventId>7</cp:eventId><cp:calendarId>family</cp:calendarId>"
                + "<cp:summary>Fish &amp; chips</cp:summary><cp:wowId>alice</cp:wowId><cp:startTime>2026-03-04 09:30:00</cp:startTime>"
                + "<cp:endTime>2026-03-04 10:00:00</cp:endTime><cp:status>confirmed</cp:status><cp:allDayEvent>false</cp:allDayEvent>"
                + "<cp:multiDayEvent>false</cp:multiDayEvent><cp:type>weekly</cp:type><cp:count>3</cp:count>"
                + "<cp:attendees><cp:attendee>alice</cp:attendee><cp:attendee>bob</cp:attendee></cp:attendees>"
                + "<cp:reminder><cp:trigger>oneDay</cp:trigger><cp:attendee>bob</cp:attendee></cp:reminder></cp:event></cp:events>");
        CalendarEvent event = (CalendarEvent) events.elementAt(0);
        assertEquals("7", event.eventId);
        // The &amp; entity is decoded in the summary.
        assertEquals("Fish & chips", event.summary);
        // weekly is read as recurrence type 2, and the oneDay trigger below as reminder index 2.
        assertEquals(2, event.recurrenceType);
        assertEquals(3, event.recurrenceCount);
        assertEquals(2, event.getAttendees().length);
        assertEquals("bob", event.getReminderAttendees()[0]);
        assertEquals(2, event.reminderIndex);
        Calendar start = Calendar.getInstance();
        // startTime is a millisecond time read back in the local zone, so 09:30 in the document is
        // 09:30 local, the same form HttpSession.format writes.
        start.setTimeInMillis(event.startTime);
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));

        ErrorResponseParser errors = new ErrorResponseParser();
        // A document that is not an error gives null; an error gives a vector of its code and then
        // its message.
        assertNull(errors.parseErrorResponse("<cp:login><cp:userId>alice</cp:userId></cp:login>"));
        Vector error = errors.parseErrorResponse("<cp:error><cp:code>401</cp:code><cp:msg>Wrong</cp:msg></cp:error>");
        assertEquals("401", error.elementAt(0));
        assertEquals("Wrong", error.elementAt(1));
    }
}
