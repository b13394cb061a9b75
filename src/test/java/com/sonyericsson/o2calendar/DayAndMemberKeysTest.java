package com.sonyericsson.o2calendar;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;

/** Days and members that equal each other find each other as hash table keys. */
public class DayAndMemberKeysTest {

    @Test
    public void theSameDayAtAnotherTimeAndTheSameMemberInAnotherCaseFindTheirEntries() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 18, 9, 0);
        long morning = calendar.getTime().getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        CalendarInfo alice = new CalendarInfo();
        alice.name = "Alice";
        CalendarInfo lowerCase = new CalendarInfo();
        lowerCase.name = "alice";

        Hashtable table = new Hashtable();
        table.put(new CalendarDay(morning), "day");
        table.put(alice, "member");
        assertEquals("day", table.get(new CalendarDay(calendar.getTime().getTime())));
        assertEquals("member", table.get(lowerCase));
    }
}
