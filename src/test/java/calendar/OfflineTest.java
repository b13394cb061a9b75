/*
 * Drives a homescreen MIDlet that is already signed in with a saved password and opened on state
 * 11. It takes the app through a service outage and reconnect, a pause with its keep-alive
 * sign-in, refused and accepted destroy requests, and a log-out compared with a plain exit. Each
 * test reads the app by reflection through Phone and checks both the app's state and the request
 * lines the service logged. JUnit runs PhoneTest's @Before first, so start always sees wiped
 * record stores and a freshly started service.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue: offline work and reconnect, keep-alive, pause and resume, red key and shutdown. */
public class OfflineTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        // Passing true saves the password, which the last test needs so that a restart after an
        // exit signs in by itself.
        phone = Phone.signedIn(service, true);
        phone.homescreenKey();
    }

    private String message() throws Exception {
        return (String) Phone.call(phone.app, "getMessage");
    }

    /**
     * Opens state 6, moves two items down and confirms, then confirms the soft key indexed 60; the
     * first test's log check shows each call deletes the selected event.
     */
    private void deleteSelectedFromTheMenu() throws Exception {
        phone.command(phone.label(50));
        phone.waitState(6);
        phone.key(Phone.DOWN, Phone.DOWN);
        phone.command(phone.label(33));
        phone.command(phone.label(60));
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(phone.midlet);
    }

    @Test
    public void changesMadeWhileTheServiceIsGoneAreSentInOrderOnceItIsBack() throws Exception {
        // With the service process gone, the first delete cannot be sent, and the app shows labels
        // 78 and 79 joined together.
        service.stop();
        deleteSelectedFromTheMenu();
        phone.waitFor("the error message", () -> message().equals(phone.label(78) + phone.label(79)));
        phone.waitIdle();
        // Confirming leaves the error and returns to state 11, so a second delete can be made
        // while still offline.
        phone.command(phone.label(33));
        phone.waitState(11);
        deleteSelectedFromTheMenu();
        phone.waitState(11);

        service.start();
        // notifyAll wakes whatever thread waits on this object's monitor, so the reconnect runs
        // now rather than after the rest of its wait.
        Object reconnect = Phone.get(phone.app, "reconnectTask");
        synchronized (reconnect) {
            reconnect.notifyAll();
        }
        phone.waitFor("the reconnect", () -> message().equals(phone.label(81)));
        phone.waitIdle();
        String log = service.log.toString();
        // Event 1001 must reach the service before event 1002, the order the two deletes were made
        // in.
        assertTrue(log.indexOf("/cal/delete?calendarId=family&eventId=1001") < log.indexOf("/cal/delete?calendarId=family&eventId=1002"));
        String today = service.events();
        assertFalse(today.contains("Dentist"));
        assertFalse(today.contains("Lunch with Bob"));
        phone.waitToday("");
    }

    @Test
    public void pausedTheLoopWaitsAndKeepsTheSessionAliveAndResumesOnTheSameScreen() throws Exception {
        // Showing another Displayable hides the calendar screen, which the app answers with state
        // 2 and its paused flag set.
        phone.display().setCurrent(new Form("other"));
        phone.waitState(2);
        Object screen = Phone.get(phone.midlet, "screen");
        assertTrue((Boolean) Phone.get(screen, "paused"));
        // split yields one more piece than there are occurrences, which does no harm because only
        // an increase is checked.
        int logins = service.log.toString().split("/cal/login").length;
        // A zero nextRefreshTime makes the next refresh due at once, and while paused it shows up
        // as another sign-in.
        Phone.set(screen, "nextRefreshTime", 0L);
        // Woken until the loop has reached its wait in waitWhilePaused, which it may enter late.
        phone.waitFor("the keep-alive sign-in", () -> {
            synchronized (screen) {
                screen.notifyAll();
            }
            return service.log.toString().split("/cal/login").length > logins;
        });
        // Showing the same screen object again must resume it on state 11 with paused cleared.
        phone.display().setCurrent((javax.microedition.lcdui.Displayable) screen);
        phone.waitState(11);
        assertFalse((Boolean) Phone.get(screen, "paused"));
    }

    /**
     * destroyApp(false) lets the MIDlet refuse with MIDletStateChangeException, and a refusal must
     * leave the state as it was.
     */
    private void redKeyRefused(int expectedState) throws Exception {
        try {
            access().destroyApp(false);
            fail("the red key is refused");
        } catch (MIDletStateChangeException e) {
            assertEquals(expectedState, phone.state());
        }
    }

    @Test
    public void theRedKeyFollowsTheStateAndShutdownEndsEveryThread() throws Exception {
        redKeyRefused(0);
        Phone.call(phone.app, "setState", 16);
        redKeyRefused(16);
        Phone.call(phone.app, "setState", 12);
        // From state 12 the same request is accepted, and the app moves to state 1.
        access().destroyApp(false);
        phone.waitState(1);
        // The screen's loop thread must end within five seconds, and the request tracker must be
        // marked released.
        Thread loop = (Thread) Phone.get(Phone.get(phone.midlet, "screen"), "thread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue((Boolean) Phone.get(Phone.get(phone.app, "requestTracker"), "released"));
    }

    @Test
    public void logOutForgetsTheUserAndExitWithASavedPasswordSignsInByItselfNextTime() throws Exception {
        // Two items up and confirm ends in state 1, and the restart lands on state 12 because the
        // user was forgotten.
        phone.command(phone.label(50));
        phone.waitState(6);
        phone.key(Phone.UP, Phone.UP);
        phone.command(phone.label(33));
        phone.waitState(1);
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(12);
        phone.signIn("alice", "secret", true);
        phone.waitState(0);
        phone.waitIdle();
        phone.homescreenKey();

        // One item up ends in state 1 as well, but this restart goes straight to state 0 and
        // today, using the saved password.
        phone.command(phone.label(50));
        phone.waitState(6);
        phone.key(Phone.UP);
        phone.command(phone.label(33));
        phone.waitState(1);
        phone = Phone.start(Phone.HOMESCREEN, service);
        phone.waitState(0);
        phone.waitToday("Dentist;Lunch with Bob;");
    }
}
