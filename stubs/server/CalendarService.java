/*
 * Stand-in for the calendar web service and the update server, so the MIDlets can run and be
 * tested without the real service. JDK only; one file, run with the source launcher:
 *
 *   java stubs/server/CalendarService.java [--port 8443] [--data stubs/server/data.txt]
 *                                          [--dir target/stub-service]
 *
 * Serves HTTPS on 127.0.0.1 only. On first start it makes a self-signed certificate with the
 * JDK's keytool (<dir>/service.p12) and a trust store holding it (<dir>/truststore.p12, also
 * <dir>/service.crt in PEM for curl --cacert). Give the client JVM
 *   -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Calendar API (GET only, fields in the query string): /cal/login, /cal/calendars,
 * /cal/members, /cal/events, /cal/event, /cal/create, /cal/update, /cal/delete.
 * Update server: /update?revision=R, /dist/Calendar.jad, /dist/Calendar.jar.
 * Data are read from the data file at start and kept in memory: changes last while it runs.
 * A user sees the calendars they own plus those granted with "access|user|calendarId" lines.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.jar.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CalendarService {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String PASS = "changeit";
    static final List<String> TYPES = List.of("none", "daily", "weekly", "monthly", "yearly");
    static final List<String> TRIGGERS = List.of("none", "oneHour", "oneDay", "oneWeek");

    static int port = 8443;
    static String version = "0";
    static byte[] jar;
    static long lastId = 1000;
    static final Map<String, String> users = new HashMap<>();              // user -> password
    static final Map<String, String> calendars = new LinkedHashMap<>();    // calendar -> owner
    static final Map<String, Set<String>> access = new HashMap<>();        // user -> calendars
    static final Map<String, List<String[]>> members = new HashMap<>();    // calendar -> members
    static final Map<String, Event> events = new LinkedHashMap<>();        // event id -> event
    static final Map<String, String> sessions = new HashMap<>();           // token -> user

    static class Event {
        String id, cal, summary = "", wowId = "", type = "none", trigger = "none";
        LocalDateTime start, end;
        boolean allDay, multiDay;
        int count = 1;
        List<String> attendees = new ArrayList<>(), reminder = new ArrayList<>();
    }

    /** A request the service answers with an error document (HTTP 200). */
    static class Bad extends Exception {
        final int code;
        Bad(int code, String msg) { super(msg); this.code = code; }
    }

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        String data = "stubs/server/data.txt", dir = "target/stub-service";
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length || !List.of("--port", "--data", "--dir").contains(args[i])
                    || args[i].equals("--port") && !args[i + 1].matches("[0-9]{1,5}")) {
                System.err.println("usage: java CalendarService.java [--port N] [--data FILE] [--dir DIR]");
                System.exit(2);
            }
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = args[i + 1];
                default -> dir = args[i + 1];
            }
        }
        Path work = Files.createDirectories(Paths.get(dir)), keys = work.resolve("service.p12");
        if (!Files.exists(keys) || !Files.exists(work.resolve("truststore.p12"))) makeKeys(work);
        load(Paths.get(data));
        jar = makeJar();

        KeyStore ks = KeyStore.getInstance(keys.toFile(), PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CalendarService::handle);
        server.start();   // default executor: requests are handled one at a time
        System.out.println("listening on https://127.0.0.1:" + port);
    }

    static void makeKeys(Path dir) throws Exception {
        Path keys = dir.resolve("service.p12"), trust = dir.resolve("truststore.p12"), cert = dir.resolve("service.crt");
        for (Path old : List.of(keys, trust)) Files.deleteIfExists(old);   // keytool will not overwrite
        keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "service", "-keystore", keys.toString(), "-storepass", PASS,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "service", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", PASS);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(args));
        cmd.add(0, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    static void load(Path file) throws IOException {
        LocalDate today = LocalDate.now();
        int n = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "version" -> version = f[1];
                    case "user" -> users.put(f[1], f[2]);
                    case "calendar" -> calendars.put(f[1], f[2]);
                    case "access" -> access.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
                    case "member" -> members.computeIfAbsent(f[1], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 2, 8));
                    case "event" -> {
                        Event e = new Event();
                        e.id = String.valueOf(++lastId);
                        e.cal = f[1];
                        e.wowId = calendars.getOrDefault(e.cal, "");
                        LocalDate day = f[2].startsWith("today")
                                ? today.plusDays(f[2].length() > 5 ? Integer.parseInt(f[2].substring(5).replace("+", "")) : 0)
                                : LocalDate.parse(f[2]);
                        e.allDay = f[3].equals("allday");
                        e.start = e.allDay ? day.atStartOfDay() : day.atTime(LocalTime.parse(f[3]));
                        e.end = e.allDay ? day.atTime(23, 59, 59) : day.atTime(LocalTime.parse(f[4]));
                        if (e.end.isBefore(e.start)) e.end = e.end.plusDays(1);
                        e.multiDay = !e.start.toLocalDate().equals(e.end.toLocalDate());
                        e.summary = f[5];
                        e.attendees = clean(List.of(f[6].split(",")));
                        e.trigger = f[7];
                        if (!TRIGGERS.contains(e.trigger)) throw new IllegalArgumentException("bad trigger " + e.trigger);
                        if (!e.trigger.equals("none")) e.reminder = new ArrayList<>(e.attendees);
                        events.put(e.id, e);
                    }
                    default -> throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException ex) {
                throw new IOException(file + ":" + n + ": " + ex.getMessage() + ": " + line);
            }
        }
    }

    static List<String> clean(Collection<String> values) {
        List<String> out = new ArrayList<>();
        for (String v : values) if (!v.isBlank()) out.add(v.strip());
        return out;
    }

    static String descriptor() {
        return "MIDlet-Name: Calendar\nMIDlet-Vendor: Stub\nMIDlet-Version: " + version
                + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
    }

    static byte[] makeJar() throws IOException {
        byte[] filler = new byte[4096];
        new Random(42).nextBytes(filler);   // incompressible, so the jar stays over 2 KB
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest mf = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + descriptor()).getBytes(UTF_8)));
        try (JarOutputStream out = new JarOutputStream(bytes, mf)) {
            out.putNextEntry(new JarEntry("filler.bin"));
            out.write(filler);
        }
        return bytes.toByteArray();
    }

    static String jad() { return descriptor() + "MIDlet-Jar-URL: Calendar.jar\nMIDlet-Jar-Size: " + jar.length + "\n"; }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
        Reply r;
        try {
            if (!x.getRequestMethod().equals("GET")) r = text(405, "only GET is supported\n");
            else r = route(x, path, new Query(query));
        } catch (Bad b) { r = xml(error(b.code, b.getMessage()));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            r = text(500, "internal error: " + ex + "\n");
        }
        if (r.type() != null) x.getResponseHeaders().set("Content-Type", r.type());
        x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) try (OutputStream out = x.getResponseBody()) { out.write(r.body()); }
        x.close();
        String q = query == null ? "" : "?" + query.replaceAll("(password=)[^&]*", "$1***");
        System.out.println(x.getRequestMethod() + " " + path + q + " -> " + r.status());
    }

    static Reply route(HttpExchange x, String path, Query p) throws Bad {
        switch (path) {
            case "/update": {
                if (compareVersions(p.req("revision"), version) >= 0) return text(200, "no update");
                x.getResponseHeaders().set("Location", "https://127.0.0.1:" + port + "/dist/Calendar.jad");
                return new Reply(302, null, new byte[0]);
            }
            case "/dist/Calendar.jad": return new Reply(200, "text/vnd.sun.j2me.app-descriptor; charset=utf-8", jad().getBytes(UTF_8));
            case "/dist/Calendar.jar": return new Reply(200, "application/java-archive", jar);
            case "/cal/login": {
                // User names are taken in any case, as typed on a phone keypad that starts with a capital.
                String user = p.req("user").toLowerCase(Locale.ROOT), password = p.req("password");
                if (!password.equals(users.get(user))) return xml(error(401, "Wrong user name or password"));
                String token = UUID.randomUUID().toString().replace("-", "");   // from a SecureRandom
                sessions.put(token, user);
                x.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                return xml("<cp:login>" + el("userId", user) + "</cp:login>");
            }
        }
        if (!path.startsWith("/cal/")) return text(404, "not found\n");
        String user = sessionUser(x);
        if (user == null) return text(401, "no valid session: sign in with /cal/login first\n");
        Set<String> visible = new LinkedHashSet<>();
        calendars.forEach((id, owner) -> { if (owner.equals(user)) visible.add(id); });
        visible.addAll(access.getOrDefault(user, Set.of()));
        String op = path.substring(5);
        if (op.equals("calendars")) {
            StringBuilder b = new StringBuilder("<cp:calendars>");
            for (String id : visible)
                b.append("<cp:calendar>").append(el("calendarId", id)).append(el("ownerId", calendars.get(id))).append("</cp:calendar>");
            return xml(b.append("</cp:calendars>").toString());
        }
        if (!List.of("members", "events", "event", "create", "update", "delete").contains(op)) return text(404, "not found\n");
        String cal = p.req("calendarId");
        if (!calendars.containsKey(cal)) throw new Bad(404, "No such calendar: " + cal);
        if (!visible.contains(cal)) throw new Bad(403, "No access to calendar: " + cal);
        switch (op) {
            case "members": {
                StringBuilder b = new StringBuilder("<cp:members>");
                for (String[] m : members.getOrDefault(cal, List.of()))
                    b.append("<cp:member>").append(el("famcMemberId", m[0])).append(el("famcDisplayName", m[1]))
                     .append(el("famcEmail", m[2])).append(el("famcMsisdn", m[3])).append(el("famcColor", m[4]))
                     .append(el("famcNetwork", m[5])).append("</cp:member>");
                return xml(b.append("</cp:members>").toString());
            }
            case "events": {
                LocalDateTime s = p.time("start"), e = p.time("end");
                if (e.isBefore(s)) throw new Bad(400, "end is before start");
                List<Event> found = new ArrayList<>();
                for (Event ev : events.values())
                    if (ev.cal.equals(cal) && !ev.start.isAfter(e) && !ev.end.isBefore(s)) found.add(ev);
                found.sort(Comparator.comparing((Event ev) -> ev.start).thenComparing(ev -> Long.parseLong(ev.id)));
                return xml(eventsDoc(found));
            }
            case "event": {
                Event ev = events.get(p.req("eventId"));
                return xml(eventsDoc(ev != null && ev.cal.equals(cal) ? List.of(ev) : List.of()));
            }
            default: {   // create, update, delete
                String id = op.equals("create") ? null : p.req("eventId");
                Event old = id == null ? null : events.get(id);
                if (id != null && (old == null || !old.cal.equals(cal))) throw new Bad(404, "No such event: " + id);
                if (op.equals("delete")) {
                    events.remove(id);
                    return xml("<cp:deleted>" + el("eventId", id) + "</cp:deleted>");
                }
                Event ev = fill(new Event(), p);   // validated first, so a bad update changes nothing
                ev.id = id != null ? id : String.valueOf(++lastId);
                ev.cal = cal;
                ev.wowId = calendars.get(cal);
                events.put(ev.id, ev);
                return xml(eventsDoc(List.of(ev)));
            }
        }
    }

    /** Sets the fields sent by create and update; optional ones get their defaults. */
    static Event fill(Event e, Query p) throws Bad {
        e.summary = p.req("summary");
        e.start = p.time("startTime");
        e.end = p.time("endTime");
        if (e.end.isBefore(e.start)) throw new Bad(400, "endTime is before startTime");
        e.allDay = p.bool("allDayEvent");
        e.multiDay = p.bool("multiDayEvent");
        e.type = p.oneOf("type", TYPES);
        e.trigger = p.oneOf("trigger", TRIGGERS);
        String count = p.opt("count", "1");
        if (!count.matches("[1-9][0-9]{0,8}")) throw new Bad(400, "Malformed parameter count: " + count);
        e.count = Integer.parseInt(count);
        e.attendees = p.values("attendee");
        e.reminder = e.trigger.equals("none") ? new ArrayList<>() : p.values("reminderAttendee");
        return e;
    }

    static String sessionUser(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {   // "session=TOKEN", maybe with "; Path=/" etc.
                String user = part.strip().startsWith("session=") ? sessions.get(part.strip().substring(8)) : null;
                if (user != null) return user;
            }
        return null;
    }

    /** The query parameters; a list field comes as repeated parameters. */
    static class Query extends HashMap<String, List<String>> {
        Query(String raw) {
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) computeIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), k -> new ArrayList<>())
                        .add(i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }
        // A literal '+' is a plus sign: the client sends space as %20. (The HTTP server itself
        // answers 400 to a malformed %-escape.)
        static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), UTF_8); }
        String opt(String name, String dflt) { return containsKey(name) ? get(name).get(0) : dflt; }
        String req(String name) throws Bad {
            if (!containsKey(name)) throw new Bad(400, "Missing parameter " + name);
            return opt(name, null);
        }
        List<String> values(String name) { return clean(getOrDefault(name, List.of())); }
        LocalDateTime time(String name) throws Bad {
            try { return LocalDateTime.parse(req(name), TS); }
            catch (DateTimeParseException e) { throw new Bad(400, "Malformed parameter " + name + ": " + opt(name, null)); }
        }
        String oneOf(String name, List<String> allowed) throws Bad {
            String v = opt(name, allowed.get(0));
            if (!allowed.contains(v)) throw new Bad(400, "Malformed parameter " + name + ": " + v);
            return v;
        }
        boolean bool(String name) throws Bad { return oneOf(name, List.of("false", "true")).equals("true"); }
    }

    /** Compares dotted version numbers: "1.0.2" < "1.1.0", "1.1" == "1.1.0". */
    static int compareVersions(String a, String b) throws Bad {
        String[] x = a.split("\\."), y = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
                if (c != 0) return c;
            }
            return 0;
        } catch (NumberFormatException e) { throw new Bad(400, "Malformed version: " + a); }
    }

    static String eventsDoc(Collection<Event> list) {
        StringBuilder b = new StringBuilder("<cp:events>");
        for (Event e : list) {
            b.append("<cp:event>").append(el("eventId", e.id)).append(el("calendarId", e.cal))
             .append(el("summary", e.summary)).append(el("wowId", e.wowId))
             .append(el("startTime", TS.format(e.start))).append(el("endTime", TS.format(e.end)))
             .append(el("status", "confirmed")).append(el("allDayEvent", "" + e.allDay))
             .append(el("multiDayEvent", "" + e.multiDay)).append(el("type", e.type))
             .append(el("count", "" + e.count)).append("<cp:attendees>");
            for (String a : e.attendees) b.append(el("attendee", a));
            b.append("</cp:attendees><cp:reminder>");
            if (!e.trigger.equals("none")) {
                b.append(el("trigger", e.trigger));
                for (String a : e.reminder) b.append(el("attendee", a));
            }
            b.append("</cp:reminder></cp:event>");
        }
        return b.append("</cp:events>").toString();
    }

    static String error(int code, String msg) { return "<cp:error>" + el("code", "" + code) + el("msg", msg) + "</cp:error>"; }

    static String el(String name, String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<cp:" + name + ">" + t + "</cp:" + name + ">";
    }

    static Reply xml(String doc) { return new Reply(200, "text/xml; charset=utf-8", doc.getBytes(UTF_8)); }
    static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }
}
