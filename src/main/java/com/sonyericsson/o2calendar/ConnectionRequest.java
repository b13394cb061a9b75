package com.sonyericsson.o2calendar;

import javax.microedition.io.HttpConnection;

/**
 * One request per instance. It registers an HttpRequest with the session, waits for it on its own
 * thread, then reports to the callback.
 */
final class ConnectionRequest implements Runnable {
    private Object lock;
    private HttpRequest request;
    private MessageListener callback;

    private int requestId;

    private final HttpSession session;

    public ConnectionRequest(HttpSession session, String url, int requestId, MessageListener listener) {
        super();

        this.session = session;

        Log.log("[" + requestId + "] Sending request", 1);
        Log.log(url, 0);

        callback = listener;
        // Shared with the HttpRequest; waitForConnection waits on this object for the result.
        lock = new Object();
        this.requestId = requestId;
        request = new HttpRequest(session, url, requestId, lock);

        HttpSession.getRequests(session).addElement(request);

        // Start the connection
        new Thread(this).start();
    }

    public final void run() {
        // Wait for something to arrive
        String result = waitForConnection();

        // The callback, so the caller knows what happened
        if (!HttpSession.isStopped(session) && callback != null) {
            // Only the expected id with HTTP 200 advances the sequence and releases queued
            // requests. Every other response is still passed to the callback.
            int responseCode = request.getResponseCode();

            // This will also be the only place we check for the result of the
            // request.
            if ((requestId == HttpSession.getCurrentRequestId(session)) && (responseCode == HttpConnection.HTTP_OK)) {
                // Our request was returned ok, and it had the right id. So
                // advance the counter.
                HttpSession.setCurrentRequestId(session, HttpSession.getNextRequestId(session));

                if (HttpSession.hasQueuedRequests(session)) {
                    HttpSession.processQueued(session);
                }
            }

            // Give message for evaluation somewhere else.
            callback.onResponse(requestId, result, responseCode);
        }
    }

    private String waitForConnection() {
        boolean timeout = false;
        String ret;

        // This may or may not be done by the time we reach here. Either result
        // will be non-zero, and we know what happened. The check is made under the lock the
        // request notifies, so the notify cannot fall between the check and the wait.
        synchronized (lock) {
            // Wait for the request
            if (request.getResult() == null) {
                // Check if we are waiting for a specified amount of time
                // or for infinity
                try {
                    // A timeout of zero or less waits without limit. It counts as timed out only
                    // when the full period elapsed; an earlier wake-up takes whatever result is
                    // present.
                    if (HttpSession.getTimeout(session) > 0) {
                        long startTime = System.currentTimeMillis();
                        lock.wait(HttpSession.getTimeout(session));
                        long finishTime = System.currentTimeMillis();
                        if ((finishTime - startTime) >= HttpSession.getTimeout(session)) {
                            timeout = true;

                            // We are timed out. Cancel the request.
                            request.cancel();
                        }
                    } else {
                        lock.wait();
                    }
                } catch (Exception e) {
                    Log.log("Interrupted while waiting for connection.", 10);
                }
            }
        }

        // When the session is stopped, "902" is returned and the request stays in the session
        // list. A timeout returns "903".
        if (HttpSession.isStopped(session)) {
            ret = "902";
        } else {
            // Request is finished, remove from vector
            HttpSession.getRequests(session).removeElement(request);

            // Get the result and check for timeout
            if (timeout) {
                ret = "903";
            } else {
                ret = request.getResult();
            }
        }
        return ret;
    }
}
