/*
 * Builds a Vector of CalendarInfo entries from an XML string. The first entry is read from offset
 * 0 of the whole text, then one more entry is added for each cp:member open tag, with its values
 * read from that tag's offset. One TagParser is created in the constructor and reused: setData
 * points it at the input. A NullPointerException while parsing returns the entries gathered so
 * far.
 */
package unnamed;

import com.sonyericsson.o2calendar.CalendarInfo;

import java.util.Vector;

/**
 * Parses members from XML-response.
 */
public final class MemberParser {
    /**
     * Parser that will be used.
     */
    private TagParser mParser = null;

    /**
     * Create member parser.
     */
    public MemberParser() {
        if (mParser == null) {
            mParser = new TagParser();
        }
    }
    /**
     * Parse members.
     * @param xml xml to parse
     * @return members
     */
    public Vector parseMembers(final String xml) {
        mParser.setData(xml);

        Vector ret = new Vector(20);
        CalendarInfo tmp;
        int i = 0;
        try {
            tmp = new CalendarInfo();
            // Offset 0 searches from the start of the text, before any cp:member tag has been
            // located.
            tmp.group = mParser.getTagValue(0, "cp:famcMemberId");
            tmp.name = mParser.getTagValue(0, "cp:famcDisplayName");
            tmp.tag = mParser.getTagValue(0, "cp:famcEmail");
            tmp.note = mParser.getTagValue(0, "cp:famcMsisdn");
            tmp.setColor(mParser.getTagValue(0, "cp:famcColor"));
            tmp.setKind(mParser.getTagValue(0, "cp:famcNetwork"));
            ret.addElement(tmp);

            // The offset of each found tag becomes the start of the next search, and -1 ends the
            // loop.
            while (-1 != (i = mParser.findOpenTag(i, "cp:member"))) {
                tmp = new CalendarInfo();
                tmp.group = mParser.getTagValue(i, "cp:famcMemberId");
                tmp.name = mParser.getTagValue(i, "cp:famcDisplayName");
                tmp.tag = mParser.getTagValue(i, "cp:famcEmail");
                tmp.note = mParser.getTagValue(i, "cp:famcMsisdn");
                tmp.setColor(mParser.getTagValue(i, "cp:famcColor"));
                tmp.setKind(mParser.getTagValue(i, "cp:famcNetwork"));
                ret.addElement(tmp);
            }
        }  catch (NullPointerException e) {
            // return what was parsed so far
            return ret;
        }
        // Only a parse that finishes without an exception clears the parser's input here.
        mParser.setData(null);
        return ret;
    }
}
