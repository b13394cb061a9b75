package com.sonyericsson.o2calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The HTTP session's one-at-a-time queue and its error paths, against the stand-in service. */
public class SessionTest implements MessageListener {
    private final Vector answers = new Vector();

    public synchronized void showMessage(int id, String response, int status) {
        answers.addElement(id + " " + status + " " + response);
        notifyAll();
    }

    private synchronized String answer(int index) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (answers.size() <= index && System.currentTimeMillis() < end) {
            wait(100);
        }
        return (String) answers.elementAt(index);
    }

    /** The test harness's stand-in service, which lives in another package. */
    private static Object service() throws Exception {
        Constructor<?> constructor = Class.forName("calendar.Service").getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object call(Object service, String name, Object... args) throws Exception {
        for (Method method : service.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void requestsWaitTheirTurnAndAFailedOneDoesNotHoldUpTheQueue() throws Exception {
        Object service = service();
        HttpSession session = new HttpSession();
        HttpSession.setBaseUrl(session, (String) call(service, "url", "/cal"));
        CalendarOwnerInfo family = new CalendarOwnerInfo();
        family.name = "family";

        int login = session.signin("alice", "wrong", false, this);
        int calendars = session.requestCalendars(this);
        int members = session.requestMembers(family, this);
        assertTrue(answer(0).startsWith(login + " 200 <cp:error>"));
        assertFalse(session.isConnected());
        // Without a session the service refuses; the refusal still lets the next request go.
        assertTrue(answer(1).startsWith(calendars + " 901 "));
        assertTrue(answer(2).startsWith(members + " 901 "));

        login = session.signin("alice", "secret", false, this);
        calendars = session.requestCalendars(this);
        assertEquals(login + " 200 <cp:login><cp:userId>alice</cp:userId></cp:login>", answer(3));
        assertTrue(session.isConnected());
        assertTrue(answer(4).startsWith(calendars + " 200 <cp:calendars><cp:calendar><cp:calendarId>family"));

        call(service, "stop");
        int gone = session.requestCalendars(this);
        int queued = session.requestMembers(family, this);
        assertTrue(answer(5).startsWith(gone + " 901 "));
        assertFalse(session.isConnected());
        assertTrue(answer(6).startsWith(queued + " 901 "));
    }
}
