/*
 * Pairs a calendar name with its owner, both starting as empty strings, and formats them as two
 * labelled lines.
 */
package com.sonyericsson.o2calendar;

public final class CalendarOwnerInfo
{

    public CalendarOwnerInfo()
    {
        name = "";
        owner = "";
    }

    public final String toString()
    {
        return (new StringBuffer()).append("Calendar: ").append(name).append("\nOwner: ").append(owner).toString();
    }

    public String name;
    public String owner;
}
