/*
 * Turns sign-in, calendar, member and event operations into query paths built with encode and
 * format, and hands each to send, which numbers it, prefixes the base URL and wraps the listener
 * in a Reply. The request whose number equals currentRequestId goes to a new ConnectionRequest,
 * and later ones wait in queue until processQueued finds that the head's turn has come. Reply
 * keeps the connected flag and moves the turn on after a failure. The static accessors let helper
 * classes read and set the cookie, base URL, request list, timeout and turn, and credentials are
 * kept in a record store between runs.
 */
package com.sonyericsson.o2calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import unnamed.ErrorResponseParser;

/**
 * Session with the calendar web service. Every request is an HTTPS GET under the base URL, one
 * path per request kind, with its fields in the query string. Only one request is in flight:
 * ids are handed out in order, and a request whose id is not the current one waits in the queue
 * until ConnectionRequest advances the id. Each request method returns its id at once and the
 * answer reaches the listener through MessageListener.onResponse.
 */
final class HttpSession {

    /**
     * Record store holding the user name and then the password, written by signin and read back by
     * the constructor.
     */
    private static final String CREDENTIALS_STORE = "credentials";

    private String cookie;
    /**
     * send prefixes every path with this, so it has to be set through setBaseUrl before the first
     * request.
     */
    private String baseUrl;
    /**
     * Live list handed out by getRequests; logout casts each element to HttpRequest, cancels it
     * and then empties the list.
     */
    private Vector requests = new Vector();
    private boolean stopped;
    private int timeout = 30000;
    /**
     * The id whose turn it is. It starts at 1, so the first id from send, ++lastRequestId from 0,
     * goes out at once.
     */
    private int currentRequestId = 1;
    /**
     * Last id handed out; ids rise by one per send, and logout leaves this value as it is.
     */
    private int lastRequestId = 0;
    /** Requests waiting for their turn: url, Integer id and listener. */
    private Vector queue = new Vector();
    private boolean connected;
    private String userName;
    private String password;
    private ErrorResponseParser errorParser = new ErrorResponseParser();

    /**
     * If the store opens, the user name and password are read in the order signin writes them;
     * otherwise both stay null and hasCredentials is false.
     */
    HttpSession() {
        RecordDatabase store = new RecordDatabase();
        if (store.open(CREDENTIALS_STORE)) {
            userName = store.loadString();
            password = store.loadString();
            store.save();
        }
    }

    /**
     * Passes each answer on and keeps the connection state: a login answered 200 without an error
     * document connects, any other answer that is not 200 disconnects. A failed answer also
     * advances the request id, so the queued requests are not held up by it.
     */
    private final class Reply implements MessageListener {
        private final MessageListener listener;
        private final boolean login;

        Reply(MessageListener listener, boolean login) {
            this.listener = listener;
            this.login = login;
        }

        public void onResponse(int id, String response, int status) {
            // The flag and the turn are updated under the session lock before the listener runs,
            // so the listener already sees the new isConnected value.
            synchronized (HttpSession.this) {
                // connected becomes true when parseErrorResponse returns null, as it does for a
                // login document, and false when it returns an error's code and message. A 200
                // answer to any other request leaves the flag as it is.
                if (login && status == HttpConnection.HTTP_OK) {
                    connected = errorParser.parseErrorResponse(response) == null;
                } else if (status != HttpConnection.HTTP_OK) {
                    connected = false;
                    // Only a failure of the request whose turn it is moves the turn on. A late
                    // failure of an older id, for example after logout has set the turn past it,
                    // changes nothing.
                    if (id == currentRequestId) {
                        currentRequestId = id + 1;
                        processQueued(HttpSession.this);
                    }
                }
            }
            // Called outside the lock, so a slow listener does not keep other threads out of send
            // and the synchronized accessors.
            listener.onResponse(id, response, status);
        }
    }

    final boolean isConnected() {
        return connected;
    }

    final boolean hasCredentials() {
        return userName != null;
    }

    final String getUserName() {
        return userName;
    }

    /**
     * Signs in; null credentials reuse the kept ones. A new cookie is taken from the answer.
     */
    final int signin(String user, String pass, boolean save, MessageListener listener) {
        // A null user keeps the name and password already held, from the store or an earlier
        // signin.
        if (user != null) {
            userName = user;
            password = pass;
            // The stored pair is removed first, so with save false the old credentials do not stay
            // in the store.
            RecordDatabase.delete(CREDENTIALS_STORE);
            if (save) {
                // The store is built by hand here; its name, buffer and data stream are set before
                // the two strings are written in the order the constructor reads them.
                RecordDatabase store = new RecordDatabase();
                store.storeName = CREDENTIALS_STORE;
                store.outBuffer = new java.io.ByteArrayOutputStream();
                store.out = new java.io.DataOutputStream(store.outBuffer);
                store.saveString(user);
                store.saveString(pass);
                store.save();
            }
        }
        // The previous session's cookie is dropped, and stopped is reset so isStopped no longer
        // reports the session as stopped.
        synchronized (this) {
            stopped = false;
            cookie = null;
        }
        // encode turns a null name or password into an empty value; the true flag makes Reply
        // judge the answer as a login.
        return send("/login?user=" + encode(userName) + "&password=" + encode(password), listener, true);
    }

    /**
     * Cancels the requests in flight and drops the cookie, the credentials and the queue.
     */
    final synchronized void logout() {
        stopped = true;
        for (int i = 0; i < requests.size(); i++) {
            ((HttpRequest) requests.elementAt(i)).cancel();
        }
        requests.removeAllElements();
        queue.removeAllElements();
        // Moves the turn past every id handed out, so answers for old ids no longer match it and
        // the next send goes at once. Example: lastRequestId 5 and turn 3 give a turn of 6, and
        // the next send, numbered 6, is not queued.
        currentRequestId = lastRequestId + 1;
        cookie = null;
        connected = false;
        userName = null;
        password = null;
        RecordDatabase.delete(CREDENTIALS_STORE);
    }

    final int requestCalendars(MessageListener listener) {
        return send("/calendars", listener, false);
    }

    final int requestMembers(CalendarOwnerInfo calendar, MessageListener listener) {
        return send("/members?calendarId=" + encode(calendar.name), listener, false);
    }

    final int requestEvents(CalendarOwnerInfo calendar, long start, long end, MessageListener listener) {
        return send("/events?calendarId=" + encode(calendar.name) + "&start=" + encode(format(start))
                + "&end=" + encode(format(end)), listener, false);
    }

    final int requestEvent(CalendarEvent event, MessageListener listener) {
        return send("/event" + key(event), listener, false);
    }

    final int createEvent(CalendarEvent event, MessageListener listener) {
        return send("/create?calendarId=" + encode(event.calendarId) + fields(event), listener, false);
    }

    final int updateEvent(CalendarEvent event, MessageListener listener) {
        return send("/update" + key(event) + fields(event), listener, false);
    }

    final int deleteEvent(CalendarEvent event, MessageListener listener) {
        return send("/delete" + key(event), listener, false);
    }

    private static String key(CalendarEvent event) {
        return "?calendarId=" + encode(event.calendarId) + "&eventId=" + encode(event.eventId);
    }

    private static String fields(CalendarEvent event) {
        StringBuffer query = new StringBuffer();
        query.append("&summary=").append(encode(event.summary));
        query.append("&startTime=").append(encode(format(event.startTime)));
        query.append("&endTime=").append(encode(format(event.endTime)));
        query.append("&allDayEvent=").append(event.allDay);
        query.append("&multiDayEvent=").append(event.multiDay);
        // recurrenceType and reminderIndex index the label arrays and must be in range; the chosen
        // labels are appended without encode.
        query.append("&type=").append(event.recurrenceTypes[event.recurrenceType]);
        query.append("&count=").append(event.recurrenceCount);
        String[] attendees = event.getAttendees();
        // One attendee parameter per entry, so an empty array adds none; the reminder attendees
        // below are added the same way.
        for (int i = 0; i < attendees.length; i++) {
            query.append("&attendee=").append(encode(attendees[i]));
        }
        query.append("&trigger=").append(event.reminderLabels[event.reminderIndex]);
        attendees = event.getReminderAttendees();
        for (int i = 0; i < attendees.length; i++) {
            query.append("&reminderAttendee=").append(encode(attendees[i]));
        }
        return query.toString();
    }

    private synchronized int send(String path, MessageListener listener, boolean login) {
        // Pre-increment, so ids start at 1 and rise by one per call, whether the request goes now
        // or waits.
        int id = ++lastRequestId;
        String url = baseUrl + path;
        Reply reply = new Reply(listener, login);
        // Only the request whose turn it is starts now. Because ids rise and each waits in call
        // order, the queue stays sorted and processQueued need only look at its head. Example:
        // with the turn at 1, sends 1, 2 and 3 start 1 and queue 2 and 3; when the turn becomes 2,
        // processQueued starts 2.
        if (id == currentRequestId) {
            new ConnectionRequest(this, url, id, reply);
        } else {
            queue.addElement(new Object[] { url, new Integer(id), reply });
        }
        // The caller gets the id at once and matches it against the id later passed to onResponse.
        return id;
    }

    /** "yyyy-MM-dd HH:mm:ss" in the local time zone, as the service expects. */
    private static String format(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // Calendar months are zero-based, hence the +1.
        int[] parts = { calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) };
        // Character i is written before part i: indexes 1 and 2 give '-', 3 a space, 4 and 5 ':';
        // index 0 is never read.
        String separators = " -- ::";
        StringBuffer text = new StringBuffer().append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Parts below 10 get a leading zero, and the year is not padded. Example: 4 March 2026
            // at 9:30:00 gives 2026-03-04 09:30:00.
            text.append(separators.charAt(i)).append(parts[i] < 10 ? "0" : "").append(parts[i]);
        }
        return text.toString();
    }

    /** Percent-encodes the UTF-8 bytes of text, leaving letters, digits and "-._~". */
    private static String encode(String text) {
        // A null value sends an empty parameter, for instance for a missing name or summary.
        if (text == null) {
            return "";
        }
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte 0 to 255, so b >> 4 and b & 15 each pick one hex digit.
            // Example: a space, 0x20, gives %20, and é, UTF-8 bytes C3 A9, gives %C3%A9.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-._~".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return encoded.toString();
    }

    ////////// ACCESSORS FOR THE HELPER CLASSES //////////////

    static void setBaseUrl(HttpSession session, String url) {
        session.baseUrl = url;
    }

    static String getBaseUrl(HttpSession session) {
        return session.baseUrl;
    }

    static String getCookie(HttpSession session) {
        return session.cookie;
    }

    static void setCookie(HttpSession session, String value) {
        session.cookie = value;
    }

    static Vector getRequests(HttpSession session) {
        return session.requests;
    }

    static boolean isStopped(HttpSession session) {
        return session.stopped;
    }

    static int getTimeout(HttpSession session) {
        return session.timeout;
    }

    static int getCurrentRequestId(HttpSession session) {
        synchronized (session) {
            return session.currentRequestId;
        }
    }

    static void setCurrentRequestId(HttpSession session, int id) {
        synchronized (session) {
            session.currentRequestId = id;
        }
    }

    static int getNextRequestId(HttpSession session) {
        synchronized (session) {
            return session.currentRequestId + 1;
        }
    }

    static boolean hasQueuedRequests(HttpSession session) {
        synchronized (session) {
            return !session.queue.isEmpty();
        }
    }

    /** Sends the queued request whose turn has come. */
    static void processQueued(HttpSession session) {
        synchronized (session) {
            // Only the head is looked at, and at most one request starts per call; if the head's
            // id is not the turn yet, nothing is sent.
            if (!session.queue.isEmpty()) {
                Object[] next = (Object[]) session.queue.firstElement();
                int id = ((Integer) next[1]).intValue();
                if (id == session.currentRequestId) {
                    session.queue.removeElementAt(0);
                    new ConnectionRequest(session, (String) next[0], id, (MessageListener) next[2]);
                }
            }
        }
    }
}
