package com.sonyericsson.o2calendar;

import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.Installer;

import javax.microedition.io.HttpConnection;

/**
 * Checks for server updates and downloads them.
 */
public final class UpdateDownloader implements Runnable {
    /** the listener of the progress of the download */
    private ProgressListener listener;

    /** baseUrl is the URL to the update server */
    private String baseUrl;

    /** version is what we send to the update server */
    private String version;

    /** downloadUrl is the URL to the update package */
    private String downloadUrl = null;

    /** The AMS installer */
    private Installer installer;

    /** finished is used to prematurely cancel the update check at HTTP level */
    private boolean finished = true;

    /** connection is the HTTP connection to the update server */
    private HttpConnection connection = null;

    /** timedOut is if the update check timed out */
    private boolean timedOut = false;

    /** progress is how much is downloaded */
    private int progress;

    /**
     * Sets our listener for the progress download.
     * 
     * @param listener the listener that reacts to the progress updates
     */
    public final void setListener(final ProgressListener listener) {

        this.listener = listener;
    }


    public UpdateDownloader() {

        super();
        installer = ApplicationManager.getApplicationManager().getInstaller(false);
    }

    /**
     * Checks if an update is available. Gives up after 30 seconds.
     * 
     * @param baseUrl the URL to check
     * @param version the current version
     * @return true if there is an update
     */
    public final boolean checkForUpdate(final String baseUrl, final String version) {

        this.baseUrl = baseUrl;
        this.version = version;
        timedOut = false;
        downloadUrl = null;
        connection = null;

        finished = false;

        new Thread(this).start();
        final int seconds = 30;
        int ticks = 0;

        // wait until timed out or update url found
        while (!finished) {

            try {

                Thread.sleep(250);
            } catch (Exception e) {

                Log.log("Interrupted while sleeping.", 10);
            }

            ticks++;

            if (ticks == (4 * seconds)) {

                finished = true;
                timedOut = true;

                System.out.println("Update timed out");

                try {

                    if (connection != null) {

                        connection.close();
                    }
                } catch (Exception e) {

                    Log.log("Failed to close connection.", 10);
                }
            }
        }

        // if no download url found, there is no update

        if (downloadUrl == null || timedOut) {

            return false;
        }

        return true;
    }

    /**
     * Downloads the update and installs it.
     */
    public final void downloadUpdate() {
        
        System.out.println("downloadUpdate " + downloadUrl);

        if (downloadUrl == null || timedOut) {

            return;
        }

        try {
            // split downloadUrl to get the base url
            final int i = downloadUrl.lastIndexOf('/');
            final String baseUrl = downloadUrl.substring(0, i);

            final String filename =
                    downloadUrl.substring(i + 1, downloadUrl.length() - ".jad".length());

            listener.onStart(); // reset
            progress = 0;

            // download jad
            downloadTo(
                    installer.addJad(filename + ".jad"),
                    baseUrl + "/" + filename + ".jad");

            // download jar
            downloadTo(
                    installer.addJar(filename + ".jar"),
                    baseUrl + "/" + filename + ".jar");

            listener.onComplete();
            
            installer.start();
        } catch (Exception e) {

            Log.log(
                    "Failed to download update: " + e.toString(),
                    10);
        }
    }

    /**
     * Downloads a URL to an output stream. An error is logged and thrown on, so the caller
     * neither reports the download complete nor starts the installer.
     * 
     * @param os the stream to write to
     * @param url the url to download from
     */
    private void downloadTo(final java.io.OutputStream os, final String url) throws Exception {

        if (os == null) {

            Log.log("outputstream is null", 10);
            return;
        }

        java.io.DataInputStream is = null;

        try {

            is = javax.microedition.io.Connector.openDataInputStream(url);

            if (is == null) {

                throw new java.io.IOException("Unable to open input stream");
            }

            int bytesRead = 0;
            int c;

            while ((c = is.read()) != -1) {

                os.write(c);
                bytesRead++;

                if (bytesRead % 1024 == 0) {

                    progress++;

                    if (listener != null) {

                        listener.onProgress(progress);
                    }
                }
            }
        } catch (Exception e) {

            Log.log(e.toString() + ": " + e.getMessage(), 10);
            throw e;
        } finally {

            if (is != null) {

                try {

                    is.close();
                } catch (java.io.IOException e) {

                    Log.log("Failed to close input stream.", 10);
                }
            }

            if (os != null) {

                try {

                    os.close();
                } catch (java.io.IOException e) {

                    Log.log("Failed to close output stream.", 10);
                }
            }
        }
    }

    /**
     * Opens a connection and sets request method to GET.
     * 
     * @param url the URL to make a connection to
     * @return the connection
     */
    private static javax.microedition.io.HttpConnection openConnection(
            final String url) throws Exception {

        try {

            javax.microedition.io.HttpConnection c = null;
            c = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector
                    .open(url);
            c.setRequestMethod(javax.microedition.io.HttpConnection.GET);
            return c;
        } catch (java.lang.Exception e) {

            if (e.getClass().getName().equals(
                    "javax.microedition.io.ConnectionNotFoundException")) {

                throw e;
            }

            if ("Couldn't open socket".equals(e.getMessage())
                    || "".equals(e.getMessage())) {

                throw e;
            }

            throw new Exception("connectionError");
        }
    }

    public final void run() {

        try {

            final String platform = System.getProperty("microedition.platform");
            String safePlatform = platform;
            int i = 0;

            while ((i = safePlatform.indexOf(" ")) != -1) {

                safePlatform =
                        safePlatform.substring(0, i) + "%20" + safePlatform.substring(i + 1);
            }

            String cmcc = System.getProperty("com.sonyericsson.net.cmcc");

            if (cmcc == null) {

                cmcc = "0";
            }

            String cmnc = System.getProperty("com.sonyericsson.net.cmnc");

            if (cmnc == null) {

                cmnc = "0";
            }

            String mcc = System.getProperty("com.sonyericsson.net.mcc");

            if (mcc == null) {

                mcc = "0";
            }

            String mnc = System.getProperty("com.sonyericsson.net.mnc");

            if (mnc == null) {

                mnc = "0";
            }

            String screenSize;

            if (safePlatform.indexOf("Aino") != -1
                    || safePlatform.indexOf("U10") != -1
                    && safePlatform.indexOf("U100") == -1) {

                screenSize = "WQVGA";
            } else {

                screenSize = "QVGA";
            }

            final String url = baseUrl + "?" + "model=" + safePlatform
                    + "&revision=" + version + "&screensize=" + screenSize + "&type="
                    + "homescreen" + "&mcc=" + mcc + "&mnc="
                    + mnc + "&cmcc=" + cmcc + "&cmnc=" + cmnc;

            try {

                connection = UpdateDownloader.openConnection(url);

                if (connection != null && !finished) {

                    final int responseCode = connection.getResponseCode();

                    switch (responseCode) {
                    case HttpConnection.HTTP_MOVED_TEMP:

                        downloadUrl = connection.getHeaderField("location");
                        Log.log("Got update address: " + downloadUrl, 1);

                        break;

                    default:

                    }
                }
            } catch (Exception e) {

                if (!"Connection closed".equalsIgnoreCase(e.getMessage())) {

                    Log.log("Failed to connect to update server", 10);
                }
            } finally {

                try {

                    if (connection != null) {

                        connection.close();
                        connection = null;
                    }
                } catch (Exception e) {

                    Log.log("Failed to close connection", 10);
                }
            }

            if (finished) {

                return; // canceled
            }
        } catch (Exception e) {

            Log.log("Failed to get update info.", 10);
        }

        // tell the waiting caller that the check is finished
        finished = true;
    }
}
