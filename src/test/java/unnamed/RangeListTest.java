/*
 * Adds five hour ranges to a RangeList and checks that overlapping ranges merge into one widened
 * block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.Enumeration;

import org.junit.Test;

/** The time slots view merges each member's overlapping events into one block. */
public class RangeListTest {

    /**
     * The slot is on today's date with minutes set to zero. Seconds are left as they are, and they
     * are the same for start and end.
     */
    private static TimeSlot slot(int startHour, int endHour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 0);
        long start = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        return new TimeSlot(start, calendar.getTimeInMillis(), 0);
    }

    @Test
    public void aSlotOverlappingSeveralMergesThemAllIntoOneWidenedBlock() {
        RangeList list = new RangeList();
        list.addRange(slot(9, 10));
        list.addRange(slot(11, 12));
        list.addRange(slot(13, 15));
        // 8–20 covers the first three ranges, and 7–14 then moves the start to 7.
        list.addRange(slot(8, 20));
        list.addRange(slot(7, 14));
        Enumeration blocks = list.elements();
        TimeSlot block = (TimeSlot) blocks.nextElement();
        assertFalse("one block is left", blocks.hasMoreElements());
        // The expected slots are hour × 14: 7 × 14 = 98, and 20 × 14 = 280 for the end.
        assertEquals(7 * 14, block.startSlot);
        assertEquals(20 * 14, block.endSlot);
    }
}
