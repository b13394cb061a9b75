package com.sonyericsson.o2calendar;

/**
 * Can be used for log messages.
 */
public final class Log {

    private static boolean enabled = false;
    private static int level = 2;
    
    /**
     * Enables logging of messages with level 2 and above. The arguments are not used.
     * 
     * @param enable
     *            not used
     * @param debuglevel
     *            not used
     */
    public static void enable(final boolean enable, final int debuglevel) {

        enabled = true;
        level = 2;
    }

    /**
     * Logs the given string to the command line.
     * 
     * @param message
     *            the message
     * @param debuglevel
     *            defines if a message will be logged by stating the loglevel
     */
    public static void log(final String message, final int debuglevel) {

        if (enabled && debuglevel >= level) {

            System.out.println(message);
        }
    }
}
