package calendar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One MIDlet started in MicroEmulator as the README's start command does it. The app's classes
 * live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final String HOMESCREEN = "com.sonyericsson.o2calendar.O2Homescreen";
    static final String WIDGET = "com.sonyericsson.o2calendar.O2Widget";

    final MIDlet midlet;
    final Object app;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.app = get(midlet, "controller");
    }

    /** Forgets every record store, as on a phone the MIDlet was never run on. */
    static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Starts the MIDlet with the project's JAD, pointed at the service; extra lines override it,
     * and a line "Key:" with no value leaves the key out.
     */
    static Phone start(String midletClass, Service service, String... jadLines) throws Exception {
        File jad = new File("target/test.jad");
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : jadLines) {
                if (!line.endsWith(":")) {
                    out.write(line + "\n");
                }
            }
            for (String line : java.nio.file.Files.readAllLines(new File("calendar.jad").toPath())) {
                String key = line.substring(0, line.indexOf(':') + 1);
                boolean overridden = false;
                for (String extra : jadLines) {
                    overridden |= extra.startsWith(key);
                }
                if (!overridden) {
                    out.write(line.replace("https://127.0.0.1:8443", service.url("")) + "\n");
                }
            }
        }
        String[] args = { "--rms", "file", System.getenv("PHONE_LOG") != null ? "--traceClassLoading" : "--quiet", "-d", "device/device.xml", "--appclasspath",
                "target/classes", "--propertiesjad", jad.getPath(), midletClass };
        Headless.main(args);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        if (System.getenv("PHONE_LOG_ALL") != null) {
            Field level = phone.midlet.getClass().getClassLoader().loadClass("com.sonyericsson.o2calendar.Log").getDeclaredField("level");
            level.setAccessible(true);
            level.set(null, 0);
        }
        return phone;
    }

    /** Ends the MIDlet as the phone does when it is closed. */
    void stop() throws Exception {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // A MIDlet already destroyed refuses again.
        }
    }

    int state() throws Exception {
        return (Integer) call(app, "currentState");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    void waitState(int expected) throws Exception {
        waitFor("state " + expected, () -> state() == expected);
    }

    /** Waits until no thread waits for an answer of the service. */
    void waitIdle() throws Exception {
        Thread.sleep(300);
        waitFor("the requests to finish", () -> !(Boolean) call(app, "hasPendingRequests"));
        Thread.sleep(300);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key on whatever is shown. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            handled();
        }
    }

    /** Waits until the display's event queue has handed on what was put before, then a little for the loop. */
    private void handled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        if (MIDletBridge.getMIDletContext(midlet) != null) { // gone once a command has ended the MIDlet
            display().getDisplay().callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
        Thread.sleep(100);
    }

    /** Types lower-case letters, digits and spaces by multi-tap, as on the phone's keypad. */
    void type(String text) throws Exception {
        String[] keys = { " 0", ".,?!'-@:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        for (char c : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int presses = keys[k].indexOf(c) + 1;
                if (c == ' ') {
                    key('#');
                    break;
                }
                if (k > 0 && presses > 0) {
                    for (int i = 0; i < presses; i++) {
                        key('0' + k);
                    }
                    break;
                }
            }
        }
    }

    /** Starts the homescreen on a new phone, accepts the disclaimer, signs in and waits for today. */
    static Phone signedIn(Service service, boolean save) throws Exception {
        Phone phone = start(HOMESCREEN, service);
        phone.command(phone.label(33));
        phone.waitState(12);
        phone.signIn("alice", "secret", save);
        phone.waitState(0);
        phone.waitToday("Dentist;Lunch with Bob;");
        phone.waitIdle();
        return phone;
    }

    /** The homescreen key, as the phone's homescreen hands it on: opens the days. */
    void homescreenKey() throws Exception {
        call(midlet.getClass().getClassLoader().loadClass("com.sonyericsson.homescreen.Homescreen"), "pressKey", 2);
        waitState(11);
    }

    /** The titles of today's events, each followed by ';'. */
    String today() throws Exception {
        return titles("getToday");
    }

    /** The titles of the events of the selected day, each followed by ';'. */
    String selectedDay() throws Exception {
        return titles("getSelectedDay");
    }

    private String titles(String day) throws Exception {
        StringBuilder titles = new StringBuilder();
        for (Enumeration<?> e = (Enumeration<?>) call(call(app, day), "getEvents"); e.hasMoreElements();) {
            titles.append(get(e.nextElement(), "summary")).append(';');
        }
        return titles.toString();
    }

    void waitToday(String titles) throws Exception {
        waitFor("today's events " + titles, () -> today().equals(titles));
    }

    /** Signs in from the login wizard, ticking the save box if asked. */
    void signIn(String user, String password, boolean save) throws Exception {
        key('*', '*');
        type(user);
        key(DOWN);
        type(password);
        key(DOWN);
        if (save && labels().contains(label(67))) {
            command(label(67));
        }
        key(DOWN);
        command(label(33));
    }

    /** Presses the soft key that shows the command with this label, as in MicroEmulator's window. */
    void command(String label) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
                Command command = ((SoftButton) button).getCommand();
                if (command != null && command.getLabel().equals(label)) {
                    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                    input.buttonPressed((J2SEButton) button, '\0');
                    input.buttonReleased((J2SEButton) button, '\0');
                    handled();
                    return;
                }
            }
        }
        throw new AssertionError("no soft key " + label + " on " + labels());
    }

    String labels() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        StringBuilder all = new StringBuilder();
        for (Object command : (Vector<?>) commands.invoke(display().getCurrent())) {
            all.append(((Command) command).getLabel()).append(' ');
        }
        return all.toString().trim();
    }

    /** The label with this index from the app's en.r. */
    String label(int index) throws Exception {
        Object language = call(midlet.getClass().getClassLoader().loadClass("com.sonyericsson.o2calendar.Language"), "getInstance");
        return ((String[]) get(language, "labels"))[index];
    }

    /** What the display shows now. */
    BufferedImage shot() {
        J2SEMutableImage image = new J2SEMutableImage(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(),
                DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        Graphics g = image.getGraphics();
        display().paint(g);
        return (BufferedImage) image.getImage();
    }

    static Object get(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a method by name on an object, or a static one on a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
