/*
 * Declares a contract for objects that accept commands being added and removed.
 */
package com.sonyericsson.o2calendar;

import javax.microedition.lcdui.Command;

public interface CommandHolder
{
    public abstract void addCommand(final Command command);

    public abstract void removeCommand(final Command command);
}
