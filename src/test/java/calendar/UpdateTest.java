/*
 * Tests the update check that runs when the homescreen app starts with MIDlet-Version 1.0.2.
 * Before each test, start() empties the installer folder, starts the phone and waits for the
 * question built from labels 30 and 31. Each test then answers with a command. It checks the
 * installer folder for the JAD, the JAR and the "started" file, and reads the application manager
 * by reflection to see whether the launcher is still started after the phone stops.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** Issue: the update check and download at start, against the stand-in update server. */
public class UpdateTest extends PhoneTest {
    private final File installer = new File(System.getProperty("installer.dir"));

    @Before
    public void start() throws Exception {
        // listFiles() gives null when the folder does not exist, so the loop then runs zero times.
        // Clearing the folder keeps files from an earlier test from passing the file checks here.
        for (File file : installer.listFiles() == null ? new File[0] : installer.listFiles()) {
            file.delete();
        }
        phone = Phone.start(Phone.HOMESCREEN, service, "MIDlet-Version: 1.0.2");
        phone.waitFor("the update question", () -> message().equals(label(30) + " " + label(31)));
    }

    private String label(int index) throws Exception {
        return phone.label(index);
    }

    private String message() throws Exception {
        return (String) Phone.call(phone.app, "getMessage");
    }

    /** Whether the launcher application the SHUTDOWN state stops still runs. */
    private boolean launcherRuns() throws Exception {
        // Loads the manager through the MIDlet's class loader, so the test reaches the same
        // singleton the MIDlet used rather than a separate copy.
        Class<?> manager = phone.midlet.getClass().getClassLoader().loadClass("com.sonyericsson.ams.ApplicationManager");
        Hashtable<?, ?> applications = (Hashtable<?, ?>) Phone.get(Phone.call(manager, "getApplicationManager"), "applications");
        // An empty table counts as running, because no application was looked up and so none was
        // stopped. Only the first entry is checked.
        return applications.isEmpty() || (Boolean) Phone.call(applications.values().iterator().next(), "isStarted");
    }

    @Test
    public void yesDownloadsTheJadAndJarIntoTheInstallerAndShutdownLeavesTheLauncherRunning() throws Exception {
        phone.command(label(60));
        phone.waitFor("the download to finish", () -> message().equals("Download finished, installing"));
        phone.waitFor("the installer to start", () -> new File(installer, "started").exists());
        String jad = new String(java.nio.file.Files.readAllBytes(new File(installer, "Calendar.jad").toPath()));
        assertTrue(jad.contains("MIDlet-Version: 1.1.0"));
        // The size the JAD declares must equal the length of the JAR on disk, so a cut-short JAR
        // fails here.
        assertTrue(jad.contains("MIDlet-Jar-Size: " + new File(installer, "Calendar.jar").length()));
        phone.stop();
        phone.waitState(1);
        assertTrue(launcherRuns());
    }

    @Test
    public void aDownloadTheNetworkCutsOffNeitherReportsItFinishedNorStartsTheInstaller() throws Exception {
        // Stops the service before the answer, so the download cannot complete.
        service.stop();
        phone.command(label(60));
        phone.waitFor("the download to start", () -> message().startsWith("Download"));
        // Waits up to 20 s for each download thread, found by class name, so the checks below run
        // after the download has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("UpdateDownloadThread")) {
                thread.join(20000);
            }
        }
        // The message has not moved on to the finished text.
        assertEquals("Downloading...", message());
        assertTrue(!new File(installer, "started").exists());
    }

    @Test
    public void noSignsInAsWithoutAnUpdateAndShutdownStopsTheLauncher() throws Exception {
        phone.command(label(59));
        phone.waitState(7);
        // No JAR in the folder shows that nothing was downloaded.
        assertTrue(!new File(installer, "Calendar.jar").exists());
        phone.stop();
        phone.waitState(1);
        assertTrue(!launcherRuns());
    }
}
