/*
 * Runs the calendar service as its own java process on a free port, and waits for its "listening"
 * line before going on. A background thread then copies every later output line into log. The
 * trust-store properties are set for this whole JVM, which also runs the emulated app, so both the
 * app and get can connect over HTTPS. get signs in once after each start and reuses the session
 * cookie for direct checks on the service's data.
 */
package calendar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The stand-in calendar service (stubs/server), run as its own process for a test. */
final class Service {
    final int port;
    private Process process;
    private String cookie;
    /** Every request line the service logged. */
    final StringBuffer log = new StringBuffer();

    Service() throws Exception {
        // Port 0 makes the system pick a free port, and the socket is closed again so the service
        // can bind it; every restart reuses this port, so the URLs written into the JAD stay
        // valid.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    void start() throws Exception {
        // A restarted service has lost the old session, so the cookie is dropped and get signs in
        // again.
        cookie = null;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // redirectErrorStream merges stderr into the stream read below, so error output also
        // reaches the console or the log.
        process = new ProcessBuilder(java, "stubs/server/CalendarService.java", "--port", "" + port,
                "--dir", "target/stub-service").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // A null line means the process ended before it said it was listening.
        while ((line = out.readLine()) != null && !line.startsWith("listening")) {
            System.out.println("service: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in service did not start");
        }
        // Keeps draining the output until stop ends the process; log is a StringBuffer because
        // tests read it while this thread appends.
        new Thread(() -> {
            try {
                for (String next; (next = out.readLine()) != null;) {
                    log.append(next).append('\n');
                    if (System.getenv("PHONE_LOG") != null) {
                        System.out.println("service: " + next);
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        System.setProperty("javax.net.ssl.trustStore", "target/stub-service/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    void stop() throws Exception {
        // waitFor makes sure the process is gone before a later start binds the same port.
        process.destroy();
        process.waitFor();
    }

    String url(String path) {
        return "https://127.0.0.1:" + port + path;
    }

    /** GET on the service as alice, signing in first; answers the body. */
    String get(String path) throws Exception {
        if (cookie == null) {
            HttpURLConnection login = (HttpURLConnection) new URL(url("/cal/login?user=alice&password=secret")).openConnection();
            // Reading the response code sends the request, after which the Set-Cookie header can
            // be read.
            login.getResponseCode();
            cookie = login.getHeaderField("Set-Cookie");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setRequestProperty("cookie", cookie);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every event of the family calendar, as the service answers them. */
    String events() throws Exception {
        // The spaces in the date range are sent as %20.
        return get("/cal/events?calendarId=family&start=2000-01-01%2000:00:00&end=2100-01-01%2000:00:00");
    }

    static String encode(String text) throws Exception {
        // URLEncoder turns a space into '+' and a literal '+' into %2B, so the replacement is
        // unambiguous: "a b" becomes "a%20b".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }
}
