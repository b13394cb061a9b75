/*
 * Covers first starts: declining the disclaimer, a failed and then a successful sign-in that saves
 * the password, the periodic reload, and a sign-in to an address that cannot be reached. Each test
 * starts the homescreen MIDlet itself, so it begins in state 7. From there the soft key indexed 33
 * leads on to the sign-in wizard in state 12. createToday is static and adds events on the service
 * directly, as another client would.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: disclaimer, sign-in and loading the calendar, against the stand-in service. */
public class SignInTest extends PhoneTest {

    @Test
    public void declineTheDisclaimerEndsTheMidlet() throws Exception {
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(7);
        // One step down scrolls the disclaimer, and the 500 ms sleep gives the repaint time to
        // happen.
        phone.key(Phone.DOWN);
        Thread.sleep(500);
        int dark = 0;
        // Counts the pixels in column 120, rows 100 to 249, whose blue byte is below 0xC0; more
        // than 10 of them means text is still drawn.
        for (int y = 100; y < 250; y++) {
            dark += (phone.shot().getRGB(120, y) & 0xFF) < 0xC0 ? 1 : 0;
        }
        assertTrue("the disclaimer text is still painted after scrolling", dark > 10);
        // The soft key indexed 35 must end the MIDlet in state 1 with the screen's shutdown flag
        // set.
        phone.command(phone.label(35));
        phone.waitState(1);
        assertTrue((Boolean) Phone.get(Phone.get(phone.midlet, "screen"), "shutdown"));
    }

    @Test
    public void acceptWrongPasswordThenSignInLoadsTodayAndTheNextStartSignsInByItself() throws Exception {
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(7);
        phone.command(phone.label(33));
        phone.waitState(12);

        // The wrong password must produce message label 80 and state 16, from which the soft key
        // indexed 33 returns to the wizard.
        phone.signIn("alice", "wrong", true);
        phone.waitFor("the failure message", () -> phone.label(80).equals(Phone.call(phone.app, "getMessage")));
        phone.waitState(16);
        phone.command(phone.label(33));
        phone.waitState(12);

        // Key code -8 is pressed six times on the first field and six times on the next, then one
        // step up returns to the top for signIn.
        phone.key(Phone.UP, Phone.UP, Phone.UP);
        for (int i = 0; i < 6; i++) {
            phone.key(-8);
        }
        phone.key(Phone.DOWN);
        for (int i = 0; i < 6; i++) {
            phone.key(-8);
        }
        phone.key(Phone.UP);
        phone.signIn("alice", "secret", true);
        phone.waitState(0);
        phone.waitToday("Dentist;Lunch with Bob;");
        assertEquals(3, ((Object[]) Phone.call(phone.app, "getMembers")).length);
        // stop ends the MIDlet as closing it would, so the next start must sign in by itself from
        // the saved password.
        phone.stop();

        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(0);
        phone.waitToday("Dentist;Lunch with Bob;");
    }

    /** Adds an event for today on the service, as another client of the calendar would. */
    static void createToday(Service service, String title, int hour) throws Exception {
        // Uses the local date; for hour 16 the event runs from 16:00:00 to 16:30:00 on today.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        service.get("/cal/create?calendarId=family&summary=" + Service.encode(title) + "&startTime="
                + Service.encode(day + " " + hour + ":00:00") + "&endTime=" + Service.encode(day + " " + hour + ":30:00")
                + "&allDayEvent=false&multiDayEvent=false&type=none&count=1&trigger=none");
    }

    @Test
    public void theDataReloadsEachTimeTheRefreshIntervalHasPassed() throws Exception {
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.command(phone.label(33));
        phone.waitState(12);
        phone.signIn("alice", "secret", false);
        phone.waitToday("Dentist;Lunch with Bob;");
        phone.waitIdle();

        createToday(service, "Swimming", 16);
        // A zero nextRefreshTime makes a reload due at once, and the new title must appear after
        // the existing ones.
        Phone.set(phone.app, "nextRefreshTime", 0L);
        phone.waitToday("Dentist;Lunch with Bob;Swimming;");
        phone.waitIdle();

        createToday(service, "Piano", 17);
        Phone.set(phone.app, "nextRefreshTime", 0L);
        phone.waitToday("Dentist;Lunch with Bob;Swimming;Piano;");
    }

    @Test
    public void aSignInThatCannotBeSentAnswersAtOnceWithTheErrorMessage() throws Exception {
        // This line replaces the JAD's ServerUrl; port 99999 is above 65535, so no connection can
        // be made.
        phone = Phone.start(Phone.HOMESCREEN, service, "ServerUrl: https://127.0.0.1:99999/cal");
        phone.command(phone.label(33));
        phone.waitState(12);
        long start = System.currentTimeMillis();
        phone.signIn("alice", "secret", false);
        phone.waitFor("the error message", () -> phone.label(78).equals(Phone.call(phone.app, "getMessage")));
        // The error must arrive within 15 seconds, well inside waitFor's 20-second limit.
        assertTrue(System.currentTimeMillis() - start < 15000);
    }
}
