package com.sonyericsson.o2calendar;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** Members that equal each other find each other as hash table keys. */
public class MemberKeyTest {

    @Test
    public void theSameMemberInAnotherCaseFindsItsEntry() {
        CalendarInfo alice = new CalendarInfo();
        alice.name = "Alice";
        CalendarInfo lowerCase = new CalendarInfo();
        lowerCase.name = "alice";

        Hashtable table = new Hashtable();
        table.put(alice, "member");
        assertEquals("member", table.get(lowerCase));
    }
}
