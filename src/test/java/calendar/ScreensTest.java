/*
 * Checks the standby, day, details, menu, month and time-slot screens of a MIDlet that signedIn
 * has left on state 0 without a saved password. Keys and soft keys go through Phone into
 * MicroEmulator. Results are read back from the app's and screen's fields by reflection, and the
 * service is queried directly where a change must reach it. The expected titles are the events the
 * service holds: two for today, and others on days before and after.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;

/** Issue: the homescreen's screens, driven by keys and soft keys against the stand-in service. */
public class ScreensTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        // With false the password is not saved, which does not matter here because no test
        // restarts the MIDlet.
        phone = Phone.signedIn(service, false);
    }

    private String selectedEvent() throws Exception {
        Object event = Phone.call(phone.app, "getSelectedEvent");
        // Returns null when no event is selected.
        return event == null ? null : (String) Phone.get(event, "summary");
    }

    private int bufferStart() throws Exception {
        // The raw field is read so that a test can wait for it to shift when browsing reaches the
        // edge of the loaded days.
        return (Integer) Phone.get(phone.app, "bufferStartIndex");
    }

    private void waitBufferStart(int start) throws Exception {
        phone.waitFor("buffer start " + start, () -> bufferStart() == start);
        // waitIdle lets the reload's requests finish before more keys are sent.
        phone.waitIdle();
    }

    /**
     * Moves down one item at a time until the item with this label is selected, assuming the menu
     * opens on item 0, then confirms with the soft key indexed 33.
     */
    private void openMenuItem(String label) throws Exception {
        phone.command(phone.label(50));
        phone.waitState(6);
        Object menu = Phone.get(Phone.get(phone.midlet, "screen"), "gameMenu");
        Object items = Phone.get(menu, "items");
        int size = (Integer) Phone.call(items, "size");
        for (int i = 0; i < size; i++) {
            if (Phone.get(Phone.call(items, "elementAt", i), "label").equals(label)) {
                break;
            }
            phone.key(Phone.DOWN);
        }
        phone.command(phone.label(33));
    }

    @Test
    public void standbyShowsTodayOverAClearedScreenAndTheHomescreenKeyOpensTheDays() throws Exception {
        Thread.sleep(500);
        BufferedImage shot = phone.shot();
        // The pixel at (120, 122) must be black once the alpha byte is masked off.
        assertEquals("above the list the screen is cleared", 0, shot.getRGB(120, 22 + 100) & 0xFFFFFF);
        phone.homescreenKey();
        // The day view opens on today, so the selected day holds the same two events as standby.
        assertEquals("Dentist;Lunch with Bob;", phone.selectedDay());
    }

    @Test
    public void dayBrowsingSelectsEventsChangesDaysAndLoadsTenMoreDaysAtTheEdges() throws Exception {
        phone.homescreenKey();
        phone.key(Phone.DOWN);
        assertEquals("Lunch with Bob", selectedEvent());
        phone.key(Phone.LEFT);
        assertEquals("Parents' evening;", phone.selectedDay());
        phone.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals("Football practice;", phone.selectedDay());
        // The selection starts at today plus 1, so 21 more steps right take it to today plus 22,
        // which must move the buffer start to 10.
        for (int i = 0; i < 21; i++) {
            phone.key(Phone.RIGHT);
        }
        waitBufferStart(10);
        // Three more steps reach today plus 25.
        phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("Holiday packing;", phone.selectedDay());

        for (int i = 0; i < 10; i++) {
            // Held-key repeats go straight to the display without waiting for them to be handled,
            // so the test waits for the selection to come back to today from 25 days ahead.
            display().keyRepeated(Phone.LEFT);
        }
        phone.waitFor("today again", () -> phone.selectedDay().equals("Dentist;Lunch with Bob;"));
        phone.waitIdle();
        // Seven steps left from today move the buffer start to 20, and 13 more reach today minus
        // 20.
        for (int i = 0; i < 7; i++) {
            phone.key(Phone.LEFT);
        }
        waitBufferStart(20);
        for (int i = 0; i < 13; i++) {
            phone.key(Phone.LEFT);
        }
        assertEquals("School trip <zoo>;", phone.selectedDay());
    }

    private org.microemu.DisplayAccess display() {
        return phone.display();
    }

    @Test
    public void detailsShowTheSelectedEventAndEditOpensTheEditor() throws Exception {
        phone.homescreenKey();
        phone.key(Phone.DOWN);
        // The soft key indexed 43 leads to state 5, whose detail screen must hold the selected
        // event.
        phone.command(phone.label(43));
        phone.waitState(5);
        Object details = Phone.get(Phone.get(phone.midlet, "screen"), "eventDetailScreen");
        assertEquals("Lunch with Bob", ((String[]) Phone.get(details, "titleLines"))[0]);
        assertEquals(2, ((Object[]) Phone.get(details, "attendees")).length);
        phone.key(Phone.DOWN);
        // In state 5, down scrolls the details rather than changing the event, so scrollPos must
        // rise above zero.
        phone.waitFor("the details to scroll", () -> (Float) Phone.get(details, "scrollPos") > 0);
        // The soft key indexed 34 then leads to state 9.
        phone.command(phone.label(34));
        phone.waitState(9);
    }

    @Test
    public void theMenuWrapsAndItsDeleteAsksThenDeletesOnTheService() throws Exception {
        phone.homescreenKey();
        phone.command(phone.label(50));
        phone.waitState(6);
        Object menu = Phone.get(Phone.get(phone.midlet, "screen"), "gameMenu");
        // Up from item 0 wraps to index 5, and down from there wraps to 0, so the menu cycles
        // through six items.
        phone.key(Phone.UP);
        assertEquals(5, Phone.get(menu, "selected"));
        phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(menu, "selected"));
        // Item 2 shows message label 94, and the soft key indexed 59 returns to state 11 with both
        // of today's events still there.
        phone.key(Phone.DOWN, Phone.DOWN);
        phone.command(phone.label(33));
        assertEquals(phone.label(94), Phone.call(phone.app, "getMessage"));
        phone.command(phone.label(59));
        phone.waitState(11);
        assertEquals("Dentist;Lunch with Bob;", phone.selectedDay());

        // The item labelled 55, confirmed with the soft key indexed 60, removes event 1001 both in
        // the app and on the service.
        openMenuItem(phone.label(55));
        phone.command(phone.label(60));
        phone.waitState(11);
        phone.waitIdle();
        assertEquals("Lunch with Bob;", phone.selectedDay());
        assertFalse(service.get("/cal/event?calendarId=family&eventId=1001").contains("Dentist"));
    }

    @Test
    public void monthViewMovesByDayAndWeekAndPicksTheDay() throws Exception {
        phone.homescreenKey();
        openMenuItem(phone.label(52));
        phone.waitState(15);
        // Three rows down and a net two days right give 3 × 7 + 2 = 23 days from today, the same
        // date the assertion builds with Calendar.add.
        phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        phone.command(phone.label(67));
        phone.waitState(11);
        phone.waitIdle();
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 23);
        Object day = Phone.call(phone.app, "getSelectedDay");
        // Calendar.MONTH counts from 0, so the app's month field is expected to count from 0 too.
        assertEquals(expected.get(Calendar.DATE), Phone.get(day, "day"));
        assertEquals(expected.get(Calendar.MONTH), Phone.get(day, "month"));
    }

    @Test
    public void monthViewOpensOnAThirtyFirstAfterAShorterMonthWasShown() throws Exception {
        // The next 31st of a month that follows a shorter one, and how many days away it is.
        Calendar day = Calendar.getInstance();
        Calendar before = Calendar.getInstance();
        int days = 0;
        // Stops on a 31st whose previous month is shorter; starting on 15 March, it stops at 31
        // March with days = 16, because going back a month gives February.
        do {
            day.add(Calendar.DATE, 1);
            days++;
            before.setTime(day.getTime());
            before.add(Calendar.MONTH, -1);
        } while (day.get(Calendar.DATE) != 31 || before.getActualMaximum(Calendar.DATE) == 31);
        phone.homescreenKey();
        openMenuItem(phone.label(52));
        phone.waitState(15);
        // The target is reached as days / 7 rows down and days % 7 steps right; for 16 that is 2
        // rows and 2 days.
        for (int i = 0; i < days / 7; i++) {
            phone.key(Phone.DOWN);
        }
        for (int i = 0; i < days % 7; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.command(phone.label(67));
        phone.waitState(11);
        openMenuItem(phone.label(52));
        phone.waitState(15);
        // Five rows up is 35 days back, which lands in the shorter month, and the soft key indexed
        // 3 returns to state 11 without picking a day.
        phone.key(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP); // into the shorter month
        phone.command(phone.label(3));
        phone.waitState(11);
        openMenuItem(phone.label(52));
        phone.waitState(15);
        // Opening the month view again and confirming at once must still give the 31st, so the
        // view must not have cut the day down to the shorter month's length.
        phone.command(phone.label(67));
        phone.waitState(11);
        Object selected = Phone.call(phone.app, "getSelectedDay");
        assertEquals(31, Phone.get(selected, "day"));
        assertEquals(day.get(Calendar.MONTH), Phone.get(selected, "month"));
    }

    @Test
    public void timeSlotsShowBlocksByMemberAndTheMemberListFiltersThem() throws Exception {
        phone.homescreenKey();
        openMenuItem(phone.label(56));
        phone.waitState(14);
        Object slots = Phone.get(Phone.get(phone.midlet, "screen"), "timeSlotScreen");
        // The columns fill in after loading, so the test waits until there are three, one per
        // member.
        phone.waitFor("the members' columns", () -> ((Object[]) Phone.get(slots, "eventColumns")).length == 3);
        Object[] columns = (Object[]) Phone.get(slots, "eventColumns");
        assertTrue("alice's column holds her two events", ((Enumeration<?>) Phone.call(columns[0], "elements")).hasMoreElements());
        phone.key(Phone.DOWN, Phone.DOWN);
        // Two steps down must select hour 14.
        assertEquals(14, Phone.get(slots, "selectedHour"));
        phone.key(Phone.RIGHT);
        assertEquals("Football practice;", phone.selectedDay());
        // A single held-left repeat must return to today, and the second round checks that a later
        // hold works as well.
        phone.display().keyRepeated(Phone.LEFT);
        phone.waitFor("today again", () -> phone.selectedDay().equals("Dentist;Lunch with Bob;"));
        phone.waitIdle();
        phone.key(Phone.RIGHT);
        phone.display().keyRepeated(Phone.LEFT);
        phone.waitFor("today after holding left again", () -> phone.selectedDay().equals("Dentist;Lunch with Bob;"));

        // The soft keys indexed 67, 87 and 36, with one step down, must leave two members' slots.
        phone.command(phone.label(67));
        phone.key(Phone.DOWN);
        phone.command(phone.label(87));
        phone.command(phone.label(36));
        phone.waitFor("two members left", () -> ((Object[]) Phone.get(slots, "timeSlots")).length == 2);
    }
}
