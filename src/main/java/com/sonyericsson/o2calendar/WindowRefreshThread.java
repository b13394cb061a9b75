/*
 * Runs in the background to extend the day buffer backwards by ten days from the selected day. It
 * copies the buffer and loads the days into the copy while holding the buffer lock. The copy
 * replaces the buffer only if the connection is still up afterwards. Then the buffer start index
 * moves back ten of the thirty slots.
 */
package com.sonyericsson.o2calendar;

import java.util.Vector;

final class WindowRefreshThread extends Thread {
    private final ApplicationData controller;

    WindowRefreshThread(final ApplicationData controller) {
        this.controller = controller;
    }

    public final void run() {
        // Without a connection nothing is loaded and the start index is left unchanged.
        if (!ApplicationData.connectorOf(this.controller).isConnected()) {
            return;
        }

        // Loads the ten days before the selected day and moves the buffer start back by ten slots
        long startTime = this.controller.getSelectedDay().toDate().getTime();
        // 864000000 ms is ten days of 86,400,000 ms each.
        startTime -= 864000000L;
        // Adding 30 keeps the modulo non-negative: with a start index of 3, firstIndex is 23 and
        // lastIndex is (3 + 29) % 30 = 2.
        int firstIndex = (ApplicationData.bufferStartIndexOf(this.controller) - 10 + 30) % 30;
        int lastIndex = (ApplicationData.bufferStartIndexOf(this.controller) + 30 - 1) % 30;
        // The lock is held across the copy, the load and the replacement, so other users of the
        // buffer see either the old days or the new set.
        ApplicationData.dayBufferLockOf(this.controller).lock();
        Vector days = new Vector();

        for (int index = 0; index < ApplicationData.dayBufferOf(this.controller).size(); ++index) {
            days.addElement(ApplicationData.dayBufferOf(this.controller).elementAt(index));
        }

        ApplicationData.loadDaysOf(this.controller, days, firstIndex, lastIndex, startTime);
        // The connection may drop during loading; the partly loaded copy is then discarded.
        if (ApplicationData.connectorOf(this.controller).isConnected()) {
            ApplicationData.replaceDayBuffer(this.controller, days);
        }

        ApplicationData.dayBufferLockOf(this.controller).unlock();
        // Runs after unlocking, and moves the start index even when the copy was discarded.
        ApplicationData.changeBufferStartIndex(this.controller, (ApplicationData.bufferStartIndexOf(this.controller) - 10 + 30) % 30);
    }
}
