/*
 * Performs one HTTPS GET on its own thread, started by the constructor, and signals completion by
 * notifying the monitor object passed in. run follows one temporary redirect, sends the session
 * cookie or captures one through HttpSession, and reads the body. It leaves the outcome in result
 * and responseCode: the UTF-8 body, the response code as text when the body is empty, or 901 with
 * the exception text on failure. cancel, called from another thread, closes whatever is open and
 * forces 902. A thread waiting on the monitor is woken only after result and responseCode are set.
 */
package com.sonyericsson.o2calendar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

class HttpRequest
    implements Runnable
{

    /**
     * Sets result and response code to 902, marks the request cancelled and closes whatever is
     * open. If a blocked read in run then throws, run keeps "902" because cancelled is already
     * true.
     */
    public void cancel()
    {
        cancelled = true;
        result = "902";
        responseCode = 902;
        if(input != null)
            try
            {
                input.close();
            }
            catch(Exception e) { }
            finally
            {
                input = null;
            }
        if(buffer != null)
            try
            {
                buffer.close();
            }
            catch(Exception e) { }
            finally
            {
                buffer = null;
            }
        if(connection != null)
            try
            {
                connection.close();
            }
            catch(Exception e) { }
            finally
            {
                connection = null;
            }
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResult()
    {
        return result;
    }

    /**
     * Every field run reads is assigned before the thread starts; responseCode stays 0 until run
     * sets it.
     */
    public HttpRequest(HttpSession session, String url, int requestId, Object monitor)
    {
        httpsession = session;
        cancelled = false;
        connection = null;
        input = null;
        buffer = null;
        result = null;
        this.url = url;
        this.monitor = monitor;
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            try
            {
                // The cast requires the URL to open an HttpsConnection; any other connection type
                // throws ClassCastException, which the catch turns into a 901 result.
                connection = (HttpsConnection)Connector.open(url);
                connection.setRequestMethod("GET");
                // The cookie header is sent only once an earlier response has stored a cookie in
                // the session.
                if(HttpSession.getCookie(httpsession) != null)
                    connection.setRequestProperty("cookie", HttpSession.getCookie(httpsession));
                responseCode = connection.getResponseCode();
                // Only one 302 is followed. The new URL keeps the part of the old one after the
                // base URL and puts the Location value in front of it, so base B with url B +
                // "/x?y" becomes Location + "/x?y". A second 302 is not followed, and its body is
                // read as is.
                if(responseCode == HttpConnection.HTTP_MOVED_TEMP)
                {
                    String location = connection.getHeaderField("Location");
                    connection.close();
                    url = location + url.substring(HttpSession.getBaseUrl(httpsession).length());
                    connection = (HttpsConnection)Connector.open(url);
                    connection.setRequestMethod("GET");
                    if(HttpSession.getCookie(httpsession) != null)
                        connection.setRequestProperty("cookie", HttpSession.getCookie(httpsession));
                    responseCode = connection.getResponseCode();
                }
                // The body is read for any response code, so error pages also become the result
                // text.
                input = connection.openInputStream();
                long length;
                byte body[];
                // Known length: up to length bytes are read in 4096-byte chunks. The initial capacity
                // is capped at 32768 bytes, and the buffer still grows past that.
                if((length = connection.getLength()) > 0L)
                {
                    buffer = new ByteArrayOutputStream((int)Math.min(length, 32768L));
                    byte chunk[] = new byte[4096];
                    long i = 0L;
                    int j;
                    // Stops at length bytes or at an early end of stream, whichever comes first.
                    while(i < length && (j = input.read(chunk, 0, (int)Math.min((long)chunk.length, length - i))) != -1)
                    {
                        buffer.write(chunk, 0, j);
                        i += j;
                    }
                    body = buffer.toByteArray();
                } else
                {
                    // Unknown length (-1) or 0 from the header: reads single bytes to the end of
                    // the stream, counting them into length so the test below knows whether
                    // anything arrived.
                    length = 0L;
                    buffer = new ByteArrayOutputStream(32768);
                    int k;
                    while((k = input.read()) != -1)
                    {
                        buffer.write(k);
                        length++;
                    }
                    body = buffer.toByteArray();
                }
                // In the known-length branch, length still holds the header value, so bytes
                // received before an early end are decoded. An empty reply gives its code as text,
                // for example "204".
                if(length > 0L)
                    result = new String(body, "UTF8");
                else
                    result = Integer.toString(responseCode);
                // Cookies are captured only while the session has none. Every header whose key
                // matches Set-Cookie, ignoring case, is joined with ", ", and the joined string,
                // possibly empty, is passed to setCookie.
                if(HttpSession.getCookie(httpsession) == null)
                {
                    StringBuffer stringbuffer = new StringBuffer(256);
                    String value;
                    // Header indexes are walked from 0 until getHeaderField returns null.
                    for(int k = 0; null != (value = connection.getHeaderField(k)); k++)
                        if(connection.getHeaderFieldKey(k).equalsIgnoreCase("Set-Cookie"))
                        {
                            if(stringbuffer.length() != 0)
                                stringbuffer.append(", ");
                            stringbuffer.append(value);
                        }

                    HttpSession.setCookie(httpsession, stringbuffer.toString());
                    // Only a placeholder is logged, not the cookie value.
                    Log.log("Cookie: <hidden>", 1);
                }
            }
            catch(Exception exception)
            {
                // A failure after cancel keeps the 902 result. Otherwise cancel closes the
                // resources and marks the request cancelled, then result is replaced with "901 "
                // plus the exception text and the session cookie is set to null.
                if(!cancelled)
                {
                    cancel();
                    result = (new StringBuffer()).append("901 ").append(exception.toString()).toString();
                    responseCode = 901;
                    HttpSession.setCookie(httpsession, null);
                }
            }
        }
        finally
        {
            // Runs on success and failure alike; anything already closed by cancel is null here
            // and skipped.
            if(buffer != null)
                try
                {
                    buffer.close();
                }
                catch(Exception e) { }
                finally
                {
                    buffer = null;
                }
            if(input != null)
                try
                {
                    input.close();
                }
                catch(Exception e) { }
                finally
                {
                    input = null;
                }
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(Exception e) { }
                finally
                {
                    connection = null;
                }
        }
        // Notifies after success, failure or cancel alike; notify wakes a single thread waiting on
        // the monitor.
        synchronized(monitor)
        {
            try
            {
                monitor.notify();
            }
            catch(Exception e)
            {
                Log.log("Failed to notify monitor.", 10);
            }
        }
    }

    HttpsConnection connection;
    InputStream input;
    ByteArrayOutputStream buffer;
    Object monitor;
    String result;
    String url;
    /**
     * Set only by cancel, and decides whether a later exception may overwrite the 902 result.
     */
    boolean cancelled;
    int responseCode;
    private final HttpSession httpsession;
}
