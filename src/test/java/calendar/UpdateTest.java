package calendar;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue: the update check and download at start, against the stand-in update server. */
public class UpdateTest {
    private Service service;
    private Phone phone;
    private final File installer = new File(System.getProperty("installer.dir"));

    @Before
    public void start() throws Exception {
        Phone.wipe();
        for (File file : installer.listFiles() == null ? new File[0] : installer.listFiles()) {
            file.delete();
        }
        service = new Service();
        phone = Phone.start(Phone.HOMESCREEN, service, "MIDlet-Version: 1.0.2");
        phone.waitFor("the update question", () -> message().equals(label(30) + " " + label(31)));
    }

    @After
    public void end() throws Exception {
        service.stop();
    }

    private String label(int index) {
        try {
            return phone.label(index);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String message() {
        try {
            return (String) Phone.call(phone.app, "getMessage");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the launcher application the SHUTDOWN state stops still runs. */
    private boolean launcherRuns() throws Exception {
        Class<?> manager = phone.midlet.getClass().getClassLoader().loadClass("com.sonyericsson.ams.ApplicationManager");
        Hashtable<?, ?> applications = (Hashtable<?, ?>) Phone.get(Phone.call(manager, "getApplicationManager"), "applications");
        return applications.isEmpty() || (Boolean) Phone.call(applications.values().iterator().next(), "isStarted");
    }

    @Test
    public void yesDownloadsTheJadAndJarIntoTheInstallerAndShutdownLeavesTheLauncherRunning() throws Exception {
        phone.command(label(60));
        phone.waitFor("the download to finish", () -> message().equals("Download finished, installing"));
        phone.waitFor("the installer to start", () -> new File(installer, "started").exists());
        String jad = new String(java.nio.file.Files.readAllBytes(new File(installer, "Calendar.jad").toPath()));
        assertTrue(jad.contains("MIDlet-Version: 1.1.0"));
        assertTrue(jad.contains("MIDlet-Jar-Size: " + new File(installer, "Calendar.jar").length()));
        phone.stop();
        phone.waitState(1);
        assertTrue(launcherRuns());
    }

    @Test
    public void noSignsInAsWithoutAnUpdateAndShutdownStopsTheLauncher() throws Exception {
        phone.command(label(59));
        phone.waitState(7);
        assertTrue(!new File(installer, "Calendar.jar").exists());
        phone.stop();
        phone.waitState(1);
        assertTrue(!launcherRuns());
    }
}
