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

    public synchronized void onResponse(int id, String response, int status) {
        answers.addElement(id + " " + status + " " + response);
        notifyAll();
    }

    /**
     * The answer to the request with this id. Answers are looked up by id, since a failed request
     * starts the next one before its own answer is passed on, so two answers may come in either
     * order.
     */
    private synchronized String answer(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (;;) {
            for (int i = 0; i < answers.size(); i++) {
                if (((String) answers.elementAt(i)).startsWith(id + " ")) {
                    return (String) answers.elementAt(i);
                }
            }
            if (System.currentTimeMillis() > end) {
                return "no answer to " + id;
            }
            wait(100);
        }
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
        assertTrue(answer(login).startsWith(login + " 200 <cp:error>"));
        assertFalse(session.isConnected());
        // Without a session the service refuses; the refusal still lets the next request go.
        assertTrue(answer(calendars).startsWith(calendars + " 901 "));
        assertTrue(answer(members).startsWith(members + " 901 "));

        login = session.signin("alice", "secret", false, this);
        calendars = session.requestCalendars(this);
        assertEquals(login + " 200 <cp:login><cp:userId>alice</cp:userId></cp:login>", answer(login));
        assertTrue(session.isConnected());
        assertTrue(answer(calendars).startsWith(calendars + " 200 <cp:calendars><cp:calendar><cp:calendarId>family"));

        call(service, "stop");
        int gone = session.requestCalendars(this);
        int queued = session.requestMembers(family, this);
        assertTrue(answer(gone).startsWith(gone + " 901 "));
        assertFalse(session.isConnected());
        assertTrue(answer(queued).startsWith(queued + " 901 "));
    }
}
