package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue: the widget MIDlet on the idle screen, driven as the IdleItem stand-in drives it: arrows
 * become traversal, the other keys and the item's commands go to the widget.
 */
public class WidgetTest extends PhoneTest {
    private static final int IDLE_BACKGROUND = 0x203040, SELECTION = 0x3a78c0;

    private Object widget() throws Exception {
        return Phone.get(phone.midlet, "idleWidget");
    }

    /**
     * Waits for the widget's own state and (unless null) its expanded flag, which the app reads as
     * its setting flag.
     */
    private void waitWidget(int state, Boolean expanded) throws Exception {
        phone.waitFor("widget state " + state + ", expanded " + expanded, () -> (Integer) Phone.get(widget(), "state") == state
                && (expanded == null || Phone.get(widget(), "expanded").equals(expanded) && Phone.call(phone.app, "isWidgetExpanded").equals(expanded)));
    }

    /** Waits until the widget's screen handler shows the screen held in this field, on this displayable. */
    private void waitShown(String screen, String displayable) throws Exception {
        phone.waitFor(screen + " on " + displayable, () -> {
            Object view = Phone.get(widget(), "widgetView");
            return Phone.get(view, "screen") == Phone.get(view, screen)
                    && phone.display().getCurrent().getClass().getSimpleName().equals(displayable);
        });
    }

    /** How many pixels of the shown canvas have this colour. */
    private int pixels(int rgb) {
        BufferedImage shot = phone.shot();
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                n += (shot.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    private void waitPainted(String what, int rgb, int from, int to) throws Exception {
        phone.waitFor(what, () -> pixels(rgb) >= from && pixels(rgb) <= to);
    }

    private Object wizardField() throws Exception {
        return Phone.get(Phone.get(Phone.get(widget(), "widgetView"), "wizardScreen"), "mainView");
    }

    private boolean wizardFieldFocused() throws Exception {
        return (Boolean) Phone.get(wizardField(), "focused");
    }

    /** Two arrows: the widget is displayed, then activated. */
    private void activate() throws Exception {
        phone.key(Phone.DOWN);
        waitWidget(1, false);
        phone.key(Phone.DOWN);
        waitWidget(2, true);
    }

    /** From the first start: activates the widget by two arrows, accepts the disclaimer and signs in there. */
    private void signInInTheWidget(boolean save) throws Exception {
        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(7);
        waitWidget(0, false);
        activate();
        phone.command(phone.label(33));
        phone.waitState(12);
        phone.signIn("alice", "secret", save);
        phone.waitState(4);
        phone.waitToday("Dentist;Lunch with Bob;");
        waitListCommands();
    }

    private void waitListCommands() throws Exception {
        phone.waitFor("the list's commands, first " + phone.label(43), () -> phone.labels().startsWith(phone.label(43)));
    }

    private void waitSelected(String title) throws Exception {
        phone.waitFor("the selected event " + title, () -> {
            Object event = Phone.call(phone.app, "getSelectedEvent");
            return event != null && title.equals(Phone.get(event, "summary"));
        });
    }

    @Test
    public void startPaintsTheDisclaimerThenTheWizardWhoseFieldTakesFocusAndKeysOnlyWhileExpanded() throws Exception {
        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(7);
        waitShown("disclaimerScreen", "IdleScreen");
        waitPainted("the disclaimer painted over the item", IDLE_BACKGROUND, 0, 240 * 320 - 20000);
        waitWidget(0, false);

        phone.command(phone.label(33));
        phone.waitState(12);
        waitShown("wizardScreen", "IdleScreen");
        phone.waitFor("the field without focus", () -> !wizardFieldFocused());
        phone.type("a");
        assertEquals("keys reach the item only while the focus is in it", "", Phone.call(wizardField(), "getText"));
        phone.key(Phone.DOWN, Phone.DOWN);
        waitWidget(2, true);
        phone.waitFor("the field with focus", () -> wizardFieldFocused());
    }

    @Test
    public void signingInInsideTheWidgetShowsTodaysListThere() throws Exception {
        signInInTheWidget(false);
        waitWidget(2, true);
        waitShown("todayEventScreen", "IdleScreen");
        waitPainted("the first row selected in the widget", SELECTION, 3000, 210 * 28);
    }

    @Test
    public void arrowsDisplayThenActivateAndMoveInTheListAndFocusLeavingGoesToStandby() throws Exception {
        signInInTheWidget(true);
        phone.stop();
        // The next start signs in by itself while the widget is inactive: the first arrow takes the
        // app to standby, then the next two display and activate the widget.
        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(4);
        waitWidget(5, false);
        phone.key(Phone.DOWN);
        phone.waitState(0);
        waitWidget(0, false);
        activate();
        phone.waitState(4);
        waitListCommands();
        phone.key(Phone.DOWN);
        waitSelected("Lunch with Bob");
        phone.key(Phone.UP);
        waitSelected("Dentist");

        // Back puts the app in standby while the focus is still in the widget: the next arrow
        // collapses it and lets the focus leave (traverseOut keeps standby), the two after that
        // display and activate it again.
        phone.command(phone.label(3));
        phone.waitState(0);
        waitWidget(0, null);
        phone.key(Phone.DOWN);
        waitWidget(0, false);
        assertEquals(0, phone.state());
        activate();
        phone.waitState(4);
    }

    @Test
    public void homeGoesFullScreenAndBackReturnsToTheExpandedWidget() throws Exception {
        signInInTheWidget(false);
        phone.command("Home");
        phone.waitState(11);
        waitShown("browseDaysScreen", "ScreenHandler");
        waitWidget(4, true);
        assertTrue((Boolean) Phone.call(phone.app, "isViewMode"));

        phone.command(phone.label(3));
        phone.waitState(4);
        waitShown("todayEventScreen", "IdleScreen");
        waitWidget(2, true);
        assertTrue((Boolean) Phone.call(phone.app, "isEditMode"));
        waitListCommands();
    }

    @Test
    public void exitCollapsesTheWidgetAndCancellingTheDisclaimerEndsTheMidlet() throws Exception {
        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(7);
        phone.command(phone.label(35));
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);

        phone = Phone.start(Phone.WIDGET, service);
        phone.waitState(7);
        phone.command(phone.label(33));
        phone.waitState(12);
        phone.key(Phone.DOWN, Phone.DOWN);
        waitWidget(2, true);
        phone.command(phone.label(3));
        waitWidget(0, false);
        assertEquals(12, phone.state());
    }

    /** The homescreen's today list in the ACTIVE state and the message screen's answers. */
    @Test
    public void todaysListOpensAndAsksBeforeItDeletesOnTheService() throws Exception {
        signInInTheWidget(false);
        phone.command(phone.label(43));
        phone.waitState(5);
        phone.command(phone.label(3));
        phone.waitState(4);
        waitListCommands();
        phone.key(Phone.DOWN);
        waitSelected("Lunch with Bob");
        for (int answer : new int[] { 59, 3, 60 }) {
            phone.command(phone.label(55));
            phone.waitState(16);
            assertEquals(phone.label(94), Phone.call(phone.app, "getMessage"));
            phone.command(phone.label(answer));
            phone.waitState(4);
            waitListCommands();
        }
        phone.waitToday("Dentist;");
        phone.waitFor("the delete on the service", () -> !service.get("/cal/event?calendarId=family&eventId=1002").contains("Lunch"));
        phone.command(phone.label(52));
        phone.waitState(15);
    }
}
