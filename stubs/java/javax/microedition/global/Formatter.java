/*
 * Stand-in for the phone's JSR 238 (Mobile Internationalization API), so the MIDlets run in
 * MicroEmulator. MicroEmulator loads javax.* classes from the JVM class path only, so this
 * class must be on -cp. It knows the en-GB locale (with any variant, such as "en-GB-user")
 * and the short date (dd/MM/yyyy) and short time (HH:mm) styles.
 */
package javax.microedition.global;

import java.util.Calendar;

/**
 * Formats dates and times for a locale.
 */
public class Formatter {

    public static final int DATE_SHORT = 0;
    public static final int TIME_SHORT = 2;

    /**
     * Makes a formatter for the locale, e.g. "en-GB" or "en-GB-user".
     *
     * @throws UnsupportedLocaleException for any locale but en-GB
     */
    public Formatter(String locale) {
        if (locale == null || !(locale.equals("en-GB") || locale.startsWith("en-GB-"))) {
            throw new UnsupportedLocaleException(locale);
        }
    }

    /**
     * Formats the date or time in the calendar: DATE_SHORT gives 25/12/2009, TIME_SHORT 09:05.
     *
     * @throws IllegalArgumentException for any other style
     */
    public String formatDateTime(Calendar calendar, int style) {
        if (calendar == null) {
            throw new NullPointerException();
        }
        switch (style) {
        case DATE_SHORT:
            return twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/"
                    + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/"
                    + calendar.get(Calendar.YEAR);
        case TIME_SHORT:
            return twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                    + twoDigits(calendar.get(Calendar.MINUTE));
        default:
            throw new IllegalArgumentException("style " + style);
        }
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
