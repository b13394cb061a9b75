package com.sonyericsson.o2calendar;

import java.util.Vector;

final class WindowRefreshThread extends Thread {
    private final ApplicationData controller;

    WindowRefreshThread(final ApplicationData controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.editEvent.isActive()) {
            return;
        }

        // Loads the ten days before the selected day and moves the buffer start back by ten slots
        long startTime = this.controller.getSelectedDay().getDate().getTime();
        // 864000000 ms is ten days (10 × 86,400,000), matching the ten slots the buffer start
        // moves back.
        startTime -= 864000000L;
        // The buffer is a ring of 30 day slots; adding 30 keeps the result non-negative, e.g.
        // start 3 gives (3 - 10 + 30) % 30 = 23.
        int firstIndex = (this.controller.bufferStartIndex - 10 + 30) % 30;
        int lastIndex = (this.controller.bufferStartIndex + 30 - 1) % 30;
        this.controller.midlet.beginLoading();
        Vector responses = new Vector();

        for (int index = 0; index < this.controller.pendingResponses.size(); ++index) {
            responses.addElement(this.controller.pendingResponses.elementAt(index));
        }

        this.controller.loadDays(responses, firstIndex, lastIndex, startTime);
        if (this.controller.editEvent.isActive()) {
            this.controller.refreshEvents(responses);
        }

        this.controller.midlet.endLoading();
        // The start index moves only after loading, so the indices above are computed from the old
        // start.
        this.controller.bufferStartIndex = (this.controller.bufferStartIndex - 10 + 30) % 30;
    }
}
