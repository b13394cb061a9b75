/*
 * Scans a response text for each cp:calendar element and builds one CalendarOwnerInfo per match,
 * with its name from cp:calendarId and its owner from cp:ownerId. One TagParser is reused: each
 * call loads it with the text and clears it after a normal end.
 */
package unnamed;

import com.sonyericsson.o2calendar.CalendarOwnerInfo;

import java.util.Vector;

/* Reads the list of calendars from a server response */
public final class CalendarListParser {

    private TagParser parser;

    public CalendarListParser() {
        parser = null;
        if (parser == null) {
            parser = new TagParser();
        }
    }

    public final Vector parseCalendars(String responseText) {

        int index = 0;
        parser.setData(responseText);
        Vector vector = new Vector(20);
        try {
            while (-1 != (index = parser.findOpenTag(index, "cp:calendar"))) {
                CalendarOwnerInfo info = new CalendarOwnerInfo();
                info.name = parser.getTagValue(index, "cp:calendarId");
                info.owner = parser.getTagValue(index, "cp:ownerId");
                vector.addElement(info);
            }
        } catch (NullPointerException e) {
            return vector;
        }
        parser.setData(null);
        return vector;
    }
}
