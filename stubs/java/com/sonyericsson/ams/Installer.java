/*
 * Stand-in for the phone's application installer (AMS API), so the MIDlets run in
 * MicroEmulator. addJad/addJar write the files into a folder: the system property
 * "installer.dir", or target/installer. start() installs nothing: it prints that the
 * installation started and writes the names of the files into the file "started" in that
 * folder, so a test can see that it ran.
 */
package com.sonyericsson.ams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Takes the JAD and JAR of an application and installs them.
 */
public class Installer {

    private final File dir = new File(folder());
    private final Vector files = new Vector();

    Installer() {
    }

    /**
     * Returns a stream that takes the JAD file with this name.
     */
    public OutputStream addJad(String name) throws IOException {
        return add(name);
    }

    /**
     * Returns a stream that takes the JAR file with this name.
     */
    public OutputStream addJar(String name) throws IOException {
        return add(name);
    }

    /**
     * Starts installing the files added so far.
     */
    public void start() throws IOException {
        System.out.println("Installer: installation started: " + files + " in " + dir);
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, "started"));
        try {
            for (int i = 0; i < files.size(); i++) {
                out.write((files.elementAt(i) + "\n").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
    }

    /** CLDC has no System.getProperty(key, default), and MicroEmulator's rewriting lacks it. */
    private static String folder() {
        String folder = System.getProperty("installer.dir");
        return folder != null ? folder : "target/installer";
    }

    private OutputStream add(String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, new File(name).getName());
        files.addElement(file.getName());
        return new FileOutputStream(file);
    }
}
