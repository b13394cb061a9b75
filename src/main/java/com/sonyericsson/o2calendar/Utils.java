/*
 * Provides a lazily created singleton with drawing helpers for attendee colour bars and dots, a
 * clip stack, text fitting, and date and time formatting. The clip stack is shared state: each
 * saveClip pushes the current clip and the next restoreClip pops it, so calls must be paired, as
 * drawOvalAttendees does around its strip. Time and date formatting first try a Formatter for a
 * fixed locale. When that throws, they build the text by hand from Calendar fields and the
 * Language tables.
 */
package com.sonyericsson.o2calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.global.Formatter;
import javax.microedition.global.UnsupportedLocaleException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Utils instance;
    /**
     * Holds ClipRect entries pushed by saveClip and popped by restoreClip.
     */
    private Stack clipStack;
    /**
     * Used by uses24HourClock, formatTime and, when flag 128 is set, formatDate.
     */
    private Formatter formatter;

    private Utils() {
        Log.log("Utils()", 0);
        this.clipStack = new Stack();
        this.formatter = new Formatter("en-GB-user");
    }

    public static Utils getInstance() {
        Log.log("Utils.singleton()", 0);
        if (instance == null) {
            instance = new Utils();
        }

        return instance;
    }

    /**
     * Uses a width of 124 pixels, the small bold font and no image.
     */
    public final void drawOvalAttendees(CalendarInfo[] attendees, int x, int y, Graphics graphics) {
        Log.log("Utils.drawOvalAttendees(O2Attendee[], int, int, Graphics)", 0);
        this.drawOvalAttendees(attendees, x, y, 124, Fonts.fontSmallBold, null, graphics);
    }

    /**
     * Draws an 18-pixel-high bar with circles at both ends, in the first and last attendee
     * colours. Between them, the bar is split into one equal coloured segment per attendee. Names
     * are drawn only when there are fewer than five attendees. An empty array draws nothing.
     */
    public final void drawOvalAttendees(CalendarInfo[] attendees, int x, int y, int width, Font font, Image image, Graphics graphics) {
        Log.log("Utils.drawOvalAttendees(O2Attendee[], int, int, int, Font, Image, Graphics)", 0);
        if (attendees.length <= 0) {
            return;
        }

        graphics.setColor((attendees[0]).color);
        graphics.fillArc(x, y, 18, 18, 0, 360);
        graphics.setColor(attendees[attendees.length - 1].color);
        graphics.fillArc(x + width - 18, y, 18, 18, 0, 360);
        this.saveClip(graphics);
        // The strip is clipped from the centre of the left circle to the centre of the right one,
        // so the circles' outer halves show as rounded ends.
        int left = x + 9;
        int right = x + width - 9;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int visibleHeight;
        // Limit the clip to the part of the bar that lies inside the current clip
        if (y >= clipY && y < clipY + clipHeight) {
            // For example, with clipY 0, clipHeight 100 and y 90, visibleHeight is 10 and the clip
            // starts at 90.
            if (y + 18 < clipY + clipHeight) {
                visibleHeight = 18;
            } else {
                visibleHeight = clipY + clipHeight - y;
            }

            clipY = y;
        } else if (y < clipY && y + 18 > clipY) {
            // The bar starts above the clip: with y -5 and clipY 0, the visible height is 13.
            visibleHeight = y + 18 - clipY;
        } else {
            visibleHeight = 0;
        }

        // Replaces the saved clip's horizontal range; restoreClip below brings the saved clip
        // back.
        graphics.setClip(left, clipY, right - left, visibleHeight);
        // With x 0, width 124 and three attendees, segmentWidth is about 41.33, giving rectangles
        // at 0, 41 and 82 with widths 41, 41 and 42, so truncation spreads the leftover pixels.
        float segmentWidth = (float) width / (float) attendees.length;
        float segmentEnd = (float) x + segmentWidth;
        int segmentStart = x;

        int index;
        for (index = 0; index < attendees.length; ++index) {
            graphics.setColor((attendees[index]).color);
            graphics.fillRect(segmentStart, y, (int) segmentEnd - segmentStart, 18);
            segmentStart = (int) segmentEnd;
            segmentEnd = segmentEnd + segmentWidth;
        }

        this.restoreClip(graphics);
        // Labels are white and use the given font.
        if (attendees.length < 5) {
            graphics.setColor(16777215);
            graphics.setFont(font);
            segmentStart = x;
            segmentEnd = x + segmentWidth;
            // The index variable is reused as the maximum label width: segment width minus 4
            // pixels.
            index = (int) segmentWidth - 4;
            int textY = y + 1;

            for (int attendee = 0; attendee < attendees.length; ++attendee) {
                // clipY is reused as this segment's integer width, so each label is centred in its
                // own segment.
                clipY = (int) segmentEnd - segmentStart;
                String label = shortenString((attendees[attendee]).name, index, font);
                graphics.drawString(label, segmentStart + clipY / 2, textY, Graphics.TOP | Graphics.HCENTER);
                segmentStart = (int) segmentEnd;
                segmentEnd = segmentEnd + segmentWidth;
            }
        }
    }

    /**
     * Delegates with 9-pixel dots and the first row at y.
     */
    public final void drawRoundAttendees(CalendarInfo[] attendees, int x, int y, Graphics graphics) {
        Log.log("Utils.drawRoundAttendees(O2Attendee[], int, int, Graphics)", 0);
        drawRoundAttendees(attendees, x, y, 9, y, null, graphics);
    }

    /**
     * Must follow a matching saveClip; popping an empty Stack throws EmptyStackException.
     */
    public final void restoreClip(Graphics graphics) {
        Log.log("Utils.restoreClip()", 0);
        ClipRect clip;
        if ((clip = (ClipRect) this.clipStack.pop()) != null) {
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }

    }

    public final void saveClip(Graphics graphics) {
        Log.log("Utils.saveClip()", 0);
        this.clipStack.push(new ClipRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()));
    }

    /**
     * Returns "" when text or font is null, and returns the text unchanged when it fits. Otherwise
     * it drops trailing characters until the width is below maxWidth minus the width of "..", then
     * appends "..". If ".." alone does not fit, it returns "".
     */
    public static String shortenString(String text, int maxWidth, Font font) {
        Log.log("Utils.shortenString()", 0);
        String result = "";
        if (text != null && font != null) {
            result = text;
            if (font.stringWidth(text) > maxWidth) {
                if ((maxWidth -= font.stringWidth("..")) > 0) {
                    int length = text.length();

                    for (int removed = 0; removed < length && font.stringWidth(result) >= maxWidth; ++removed) {
                        result = result.substring(0, result.length() - 1);
                    }

                    result = result + "..";
                } else {
                    result = "";
                }
            }
        }

        return result;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking after spaces when whole words fit
     * and cutting characters otherwise; the remainder becomes the last line. With one pixel per
     * character and maxWidth 5, "ab cd ef" gives "ab " (the next prefix "ab cd " is 6 wide), then
     * "cd ef", which fits.
     */
    public static String[] breakString(String text, int maxWidth, Font font) {
        Log.log("Utils.breakString()", 0);
        Vector lines = new Vector();

        String line;
        int length;
        for (; font.stringWidth(text) > maxWidth; text = text.substring(length)) {
            length = text.length();
            int spaceIndex = text.indexOf(' ', 0);
            int width;
            if ((width = font.stringWidth(text.substring(0, spaceIndex + 1))) > maxWidth || spaceIndex == -1) {
                // No whole word fits: cut the text character by character
                while (true) {
                    // Starts from the whole remaining text and shrinks it one character at a time
                    // until it fits.
                    line = text.substring(0, length);
                    if (font.stringWidth(line) <= maxWidth) {
                        break;
                    }
                    --length;
                }
            } else {
                // Take as many whole words as fit
                for (; width <= maxWidth && spaceIndex != -1; spaceIndex = text.indexOf(' ', length), width = font.stringWidth(text.substring(0,
                        spaceIndex + 1))) {
                    // Extends the line past each space whose prefix still fits; lines keep their
                    // trailing space.
                    length = spaceIndex + 1;
                }

                line = text.substring(0, length);
            }

            lines.addElement(line);
        }

        lines.addElement(text);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final boolean uses24HourClock() {
        boolean result;
        try {
            // Formats 22 o'clock and checks whether the hour starts with a digit above 1
            Calendar calendar;
            (calendar = Calendar.getInstance()).set(Calendar.HOUR_OF_DAY, 22);
            String formatted = this.formatter.formatDateTime(calendar, Formatter.TIME_SHORT);
            // For example, "22:00" starts with 2 and gives true, while "10:00 pm" starts with 1
            // and gives false. A leading non-digit throws NumberFormatException, which yields
            // false.
            result = Integer.parseInt(formatted.substring(0, 1)) > 1;
        } catch (NumberFormatException e) {
            result = false;
        } catch (UnsupportedLocaleException e) {
            result = false;
        } catch (IllegalArgumentException e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns the locale's short time in lower case. If the formatter throws, it builds
     * hour:minute plus the AM or PM label; leadingZero is used only in that case. For example,
     * 21:05 with leadingZero gives "09:05 " followed by label 18.
     */
    public final String formatTime(long time, boolean leadingZero) {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(time));

        String result;
        try {
            result = this.formatter.formatDateTime(calendar, Formatter.TIME_SHORT).toLowerCase();
        } catch (Exception e) {
            Log.log("Formatting error, using default formatting", 2);
            int hour;
            // Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and are shown as 12.
            if ((hour = calendar.get(Calendar.HOUR)) <= 0) {
                hour = 12;
            }

            String prefix = "";
            if (leadingZero && hour < 10) {
                prefix = prefix + "0";
            }

            String hourText = prefix + hour;
            int minute = calendar.get(Calendar.MINUTE);
            String minuteText = (minute < 10 ? "0" : "") + minute;
            String amLabel = Language.getInstance().labels[0];
            String pmLabel = Language.getInstance().labels[18];
            String period = calendar.get(Calendar.AM_PM) == Calendar.AM ? amLabel : pmLabel;
            result = hourText + ":" + minuteText + " " + period;
        }

        return result;
    }

    /**
     * Flags: 128 tries the locale formatter first, 0x30 picks the separator, 0x0F the day prefix,
     * 64 an ordinal suffix, 0xF00 the month form, 0xF000 the year form.
     */
    public final String formatDate(long time, int flags) {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(time));
        Language language = Language.getInstance();
        String result = "";
        // When the locale formatter succeeds, all other flag bits are ignored.
        if ((flags & 128) == 128) {
            try {
                return this.formatter.formatDateTime(calendar, Formatter.DATE_SHORT).toLowerCase();
            } catch (Exception e) {
                Log.log("Formatting error, using default formatting", 2);
            }
        }

        // Bits 4-5 select the separator
        String separator;
        switch (flags & 48) {
            default:
                separator = " ";
                break;
            case 16:
                separator = "-";
                break;
            case 32:
                separator = "/";
                break;
            case 48:
                separator = "\\";
        }

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // A value of 2, 3 or 15 prefixes a very short, short or full day name, then the separator;
        // any other value only zero-pads the day. DAY_OF_WEEK % 7 maps Saturday (7) to index 0 and
        // Sunday (1) to index 1.
        switch (flags & 15) {
            default:
                result = result + (day < 10 ? "0" : "");
                break;
            case 2:
                result = result + language.veryShortDayNames[calendar.get(Calendar.DAY_OF_WEEK) % 7];
                result = result + separator;
                break;
            case 3:
                result = result + language.shortDayNames[calendar.get(Calendar.DAY_OF_WEEK) % 7];
                result = result + separator;
                break;
            case 15:
                result = result + language.dayNames[calendar.get(Calendar.DAY_OF_WEEK) % 7];
                result = result + separator;
        }

        result = result + day;
        // Only days 1, 2 and 3 get their own suffix labels; every other day, including 21, 22 and
        // 31, takes label 49.
        if ((flags & 64) == 64) {
            switch (day) {
                case 1:
                    result = result + language.labels[46];
                    break;
                case 2:
                    result = result + language.labels[47];
                    break;
                case 3:
                    result = result + language.labels[48];
                    break;
                default:
                    result = result + language.labels[49];
            }
        }

        result = result + separator;
        int month = calendar.get(Calendar.MONTH);
        // 0x300 gives the short month name and 0xF00 the full name. Other values give a two-digit
        // number, because MONTH is zero-based: for example, MONTH 0 becomes "01".
        switch (flags & 3840) {
            case 768:
                result = result + language.shortMonthNames[month];
                break;
            case 3840:
                result = result + language.monthNames[month];
                break;
            default:
                result = result + (month + 1 < 10 ? "0" : "") + (month + 1);
        }

        result = result + separator;
        int year = calendar.get(Calendar.YEAR);
        // 0x2000 gives the last two digits of the year, zero-padded, so a year ending in 7 gives
        // "07"; otherwise the full year is used.
        switch (flags & '\uf000') {
            case 8192:
                result = result + (year % 100 < 10 ? "0" : "") + year % 100;
                break;
            default:
                result = result + year;
        }

        return result;
    }

    /**
     * Sets 23:59:59.000 on the same calendar day, in the default time zone.
     */
    public static long toEndOfDay(long time) {
        Log.log("Utils.setBeforeMidnight()", 0);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(time));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Sets 00:00:00.000 on the same calendar day, in the default time zone.
     */
    public static long toStartOfDay(long time) {
        Log.log("Utils.setAfterMidnight()", 0);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(time));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * A null value gives "", and text of length one or zero is upper-cased whole.
     */
    public static String capitalizeFirstChar(String text) {
        Log.log("Utils.capitalizeFirstChar()", 0);
        String result = "";
        if (text != null) {
            if (text.length() > 1) {
                result = text.substring(0, 1).toUpperCase() + text.substring(1);
            } else {
                result = text.toUpperCase();
            }
        }

        return result;
    }

    /**
     * Draws up to ten dots, each size pixels wide, five per row. index % 5 wraps x, and from index
     * 5 the row moves down by size, drawn one pixel below rowY.
     */
    private void drawRoundAttendees(CalendarInfo[] attendees, int x, int y, int size, int rowY, Image image, Graphics graphics) {
        Log.log("Utils.drawRoundAttendees(O2Attendee[], int, int, int, int, Image, Graphics)", 0);

        // At most ten dots, five per row
        for (int index = 0; index < attendees.length && index < 10; ++index) {
            graphics.setColor((attendees[index]).color);
            int dotX;
            dotX = x + index % 5 * size;
            // The row moves down only once, so dots 5 to 9 share the second row.
            if (index == 5) {
                rowY += size;
            }

            graphics.fillArc(dotX, rowY + 1, size, size, 0, 360);
        }

    }
}
