/*
 * Drives the event editor through the phone as a user would, firing commands by label index,
 * pressing keys and typing, then checks the editor's fields, read by name through Phone.get and
 * Phone.call, and the event documents the service ends up holding. The helpers chain together:
 * dayBrowser signs in and waits for today's two events, newEvent opens the editor in state 8, save
 * fires command 32 and waits for a given state, and stored polls the service for an event by
 * summary. Each test starts its own phone against the inherited service.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Issue: the event editor, typed into as on the phone, and the events the stand-in service stored. */
public class EditorTest extends PhoneTest {

    /** Fires the shown commands with these label indexes, one after the other. */
    private void command(int... labels) throws Exception {
        // Each index is turned into the label text the app shows, and the command is fired by that
        // text.
        for (int label : labels) {
            phone.command(phone.label(label));
        }
    }

    /** Signs in on the homescreen and opens the day browser on today. */
    private void dayBrowser() throws Exception {
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(7);
        command(33);
        phone.waitState(12);
        phone.signIn("alice", "secret", false);
        // Waits until today holds the two events the service starts with, so later checks can
        // compare lists against them.
        phone.waitToday("Dentist;Lunch with Bob;");
        phone.waitIdle();
        phone.homescreenKey();
    }

    /** Options, then the menu's first item, New event. */
    private void newEvent() throws Exception {
        command(50);
        phone.waitState(6);
        command(33);
        phone.waitState(8);
    }

    private void save(int state) throws Exception {
        // Callers pass the state they expect after saving: 11 from the day browser, 4 from the
        // widget.
        command(32);
        phone.waitState(state);
    }

    private Object editor() throws Exception {
        // Walks from the MIDlet's screen field to its eventEditor by field name.
        return Phone.get(Phone.get(phone.midlet, "screen"), "eventEditor");
    }

    private String title() throws Exception {
        return (String) Phone.call(Phone.get(editor(), "nameField"), "getText");
    }

    private String startTime() throws Exception {
        // The start is kept in milliseconds; it is formatted to the minute in the local zone so it
        // can be compared with day(n) plus a time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((Long) Phone.get(Phone.get(editor(), "event"), "startTime")));
    }

    private String message() throws Exception {
        return (String) Phone.call(phone.app, "getMessage");
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Same date form as the service documents, so it can be matched inside stored text; day(1)
        // is tomorrow.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Makes the app reload from the service, as it does once its refresh time has passed. */
    private void reload() throws Exception {
        Object today = Phone.call(phone.app, "getToday");
        // Zeroing the refresh time makes the app reload; the wait compares getToday by identity,
        // so a reload is seen even when the new list holds the same events.
        Phone.set(phone.app, "nextRefreshTime", 0L);
        phone.waitFor("a reload", () -> Phone.call(phone.app, "getToday") != today);
    }

    /** The event with this title as the service stored it, waited for. */
    private String stored(String title) throws Exception {
        // One-element array so the lambda can write the match; if several events share the
        // summary, the last one wins.
        String[] found = new String[1];
        phone.waitFor(title + " on the service", () -> {
            // Splitting on the closing tag gives one chunk per event.
            for (String e : service.events().split("</cp:event>")) {
                if (e.contains("<cp:summary>" + title + "</cp:summary>")) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void has(String event, String... parts) {
        for (String part : parts) {
            assertTrue(event + " has " + part, event.contains(part));
        }
    }

    @Test
    public void aNewEventOpensOnTheDayBrowsersDayAndAtTheTimeSlotsHourWithItsMembers() throws Exception {
        dayBrowser();
        // RIGHT moves the day browser to tomorrow, so the new event opens on day(1) at 12:00.
        phone.key(Phone.RIGHT);
        newEvent();
        assertEquals(day(1) + " 12:00", startTime());
        command(33, 60, 35, 59); // OK, keep the empty title, Cancel, No: drop it
        phone.waitState(11);

        command(50);
        phone.waitState(6);
        phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        command(33); // Hour view
        phone.waitState(14);
        // Two slots down in the hour view lead to a 14:00 start.
        phone.key(Phone.DOWN, Phone.DOWN);
        newEvent();
        assertEquals(day(1) + " 14:00", startTime());
        assertEquals("[alice, bob, carol]", Phone.get(Phone.get(editor(), "event"), "attendees").toString());
    }

    @Test
    public void theTitleTakesMultiTapModesClearCursorMovesAndHeldDigits() throws Exception {
        dayBrowser();
        newEvent();
        command(33);
        // OK on an empty title shows the message with label 23.
        assertEquals(phone.label(23), message());
        command(59); // No: on with the title
        phone.type("dr");
        phone.key('1', '#');
        phone.type("x");
        phone.key('*');
        assertTrue(phone.labels(), phone.labels().contains("Alfabetic"));
        phone.key('7');
        phone.command("Alfabetic");
        phone.type("yo");
        phone.key(-8);
        phone.display().keyPressed('4');
        phone.display().keyRepeated('4');
        phone.display().keyReleased('4');
        phone.key(Phone.LEFT, Phone.LEFT, Phone.RIGHT);
        phone.type("m");
        phone.key('*', '*', '*', Phone.RIGHT);
        phone.type("k");
        phone.command("Numeric");
        phone.key('8');
        // The expected text is the net result of the mode changes, multi-tap, the held 4 and the
        // cursor moves above.
        assertEquals("Dr. X7ym4K8", title());
        command(33);
        save(11);
        stored("Dr. X7ym4K8");
        reload();
        // After a reload the saved title appears between the two existing events.
        assertEquals("Dentist;Dr. X7ym4K8;Lunch with Bob;", phone.selectedDay());
    }

    @Test
    public void theStartTimeTakesDigitsAndArrowsAndTheBoxMakesItAllDay() throws Exception {
        dayBrowser();
        newEvent();
        phone.key(Phone.DOWN);
        assertEquals(phone.label(23), message());
        command(60, 34); // Yes: the hint is the title; Edit the start
        // The digits give 09:30, and the arrow presses after them must end at 10:31, the start the
        // service stores.
        phone.key('0', '9', '3', '0', Phone.LEFT, Phone.UP, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.UP);
        command(33);
        save(11);
        has(stored(phone.label(53)), "<cp:startTime>" + day(0) + " 10:31", "<cp:allDayEvent>false");

        newEvent();
        phone.type("gym");
        phone.key(Phone.DOWN);
        command(34);
        phone.key(Phone.RIGHT, Phone.RIGHT);
        command(67); // the all-day box
        save(11);
        has(stored("Gym"), "<cp:startTime>" + day(0) + " 09:00", "<cp:allDayEvent>true");
    }

    @Test
    public void theDatesComeFromTheMonthPickerAndAnEndBeforeTheStartIsRaised() throws Exception {
        dayBrowser();
        newEvent();
        phone.type("trip");
        phone.key(Phone.DOWN, Phone.DOWN);
        command(34);
        phone.key(Phone.DOWN);
        command(67, 34); // a week on; then the end, raised to it
        phone.key(Phone.LEFT);
        command(67); // a day before the start
        phone.key(Phone.UP);
        command(34);
        phone.key(Phone.RIGHT, Phone.RIGHT);
        command(67);
        save(11);
        // The start is a week on and the end two days later, so the event goes out with
        // multiDayEvent true.
        has(stored("Trip"), "<cp:startTime>" + day(7) + " 12:00", "<cp:endTime>" + day(9) + " 12:00", "<cp:multiDayEvent>true");
    }

    @Test
    public void attendeesRemindeesReminderAndARepeatCountOfAtLeastTwo() throws Exception {
        dayBrowser();
        newEvent();
        phone.type("swim");
        phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        command(34, 70); // Edit the members, Mark All
        phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        command(87, 36); // Unmark carol, Done
        command(34, 70, 36); // remind alice
        command(34);
        phone.key(Phone.UP, Phone.UP);
        command(33, 34); // 1 day before; Edit the repeat
        phone.key(Phone.UP, Phone.UP, Phone.RIGHT, '1');
        command(33);
        // A repeat count of 1 brings up the message with label 27; after the two OKs the count is
        // stored as 2.
        assertEquals(phone.label(27), message());
        command(33, 33);
        save(11);
        // carol was unmarked, so only alice and bob attend, and alice alone is reminded.
        has(stored("Swim"), "<cp:attendees><cp:attendee>alice</cp:attendee><cp:attendee>bob</cp:attendee></cp:attendees>",
                "<cp:reminder><cp:trigger>oneDay</cp:trigger><cp:attendee>alice</cp:attendee></cp:reminder>", "<cp:type>weekly", "<cp:count>2<");
    }

    @Test
    public void cancelAsksThenGoesOnOrDropsTheNewEventOrTheEdits() throws Exception {
        dayBrowser();
        newEvent();
        phone.type("tea");
        command(33);
        // While editing, the new event already sits in today's list with an empty summary.
        assertEquals("Dentist;;Lunch with Bob;", phone.today());
        command(35);
        assertEquals(phone.label(86), message());
        command(3); // Back: on with the editor
        assertEquals("Edit Save Cancel", phone.labels());
        command(35, 59);
        phone.waitState(11);
        // Dropping the new event leaves both lists as they were.
        assertEquals("Dentist;Lunch with Bob;", phone.selectedDay());
        assertEquals("Dentist;Lunch with Bob;", phone.today());

        command(43);
        phone.waitState(5);
        // From here an existing event is edited in state 9; cancelling and dropping the edits
        // keeps the service's Dentist at 09:00.
        command(34);
        phone.waitState(9);
        phone.key(-8);
        command(33, 35, 59);
        phone.waitState(11);
        assertEquals("Dentist;Lunch with Bob;", phone.selectedDay());
        has(stored("Dentist"), "<cp:startTime>" + day(0) + " 09:00");
    }

    @Test
    public void theWidgetSavesANewEventFromTodaysListThenEditsAndDeletesItBeforeAnyReload() throws Exception {
        phone = Phone.start(Phone.HOMESCREEN, service);
        command(33);
        phone.waitState(12);
        phone.signIn("alice", "secret", true);
        // Signing in with save true writes the credentials to the store, which the widget phone
        // started next reads back.
        phone.waitState(0);
        phone.waitIdle();
        phone.stop();
        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(4);
        phone.waitToday("Dentist;Lunch with Bob;");
        phone.waitIdle();
        // Presses DOWN at most six times, until the widget is in state 4 and expanded.
        for (int i = 0; i < 6 && !(phone.state() == 4 && (Boolean) Phone.call(phone.app, "isWidgetExpanded")); i++) {
            phone.key(Phone.DOWN);
        }
        command(15);
        phone.waitState(8);
        phone.type("gym");
        command(33);
        save(4);
        String gym = stored("Gym");
        has(gym, "<cp:startTime>" + day(0) + " 12:00");
        assertEquals("Dentist;Gym;Lunch with Bob;", phone.today());

        // Before any reload: the new event holds the id the service gave it.
        phone.key(Phone.DOWN);
        command(43);
        phone.waitState(5);
        command(34);
        phone.waitState(9);
        phone.key(-8, -8, -8);
        phone.type("run");
        command(33);
        save(4);
        // Cuts the whole eventId element, tags included, from the stored Gym event.
        String id = gym.substring(gym.indexOf("<cp:eventId>"), gym.indexOf("</cp:eventId>") + "</cp:eventId>".length());
        // The edited Run event carries the same id, so the update used the id the service gave,
        // without a reload.
        has(stored("Run"), id);
        assertEquals("Dentist;Run;Lunch with Bob;", phone.today());

        assertEquals("Run", Phone.get(Phone.call(phone.app, "getSelectedEvent"), "summary"));
        command(55, 60); // Delete, Yes
        phone.waitToday("Dentist;Lunch with Bob;");
        // The delete is done once the id no longer appears in any stored event.
        phone.waitFor("the delete on the service", () -> !service.events().contains(id));
    }

    /**
     * A phone language with a keymap but no upper-case (-U) one: both keymaps are one array. The
     * English -U default is missing too, so the defaults are not loaded.
     */
    @Test
    public void keyZeroTypesItsDigitWhereTheLanguageHasNoUpperCaseKeymap() throws Exception {
        Locale locale = Locale.getDefault();
        Path keymap = Paths.get("target/classes/keymap/de.keymap");
        Path upper = Paths.get("target/classes/keymap/en-U.keymap");
        Path aside = Paths.get("target/en-U.keymap");
        // The English keymap is copied in as the German one and the English upper-case keymap is
        // moved aside, so German has no -U file of its own and none to fall back to.
        Files.copy(Paths.get("target/classes/keymap/en.keymap"), keymap, StandardCopyOption.REPLACE_EXISTING);
        Files.move(upper, aside, StandardCopyOption.REPLACE_EXISTING);
        try {
            Locale.setDefault(Locale.GERMAN);
            dayBrowser();
            newEvent();
            phone.key('0');
            phone.type("a");
            // Key 0 gives the digit 0 before the typed a.
            assertEquals("0a", title());
        } finally {
            // Restores the locale and the keymap files so later tests find them as before.
            Locale.setDefault(locale);
            Files.delete(keymap);
            Files.move(aside, upper);
        }
    }
}
