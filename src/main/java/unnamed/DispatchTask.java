package unnamed;

import com.sonyericsson.o2calendar.CalendarEvent;

/**
 * Removes the selected event of a TodayEventScreen from the selected day,
 * and from today when that is the same day, then deletes it in a worker thread.
 */
final class DispatchTask implements Runnable {

    /**
     * TodayEventScreen that will be controlled.
     */
    private final TodayEventScreen screen;

    /**
     * controller reference
     *
     * @param screen the screen
     */
    DispatchTask(final TodayEventScreen screen) {
        this.screen = screen;
    }

    /**
     * Event process task.
     */
    public void run() {
        final CalendarEvent ev = TodayEventScreen.getController(screen).getSelectedEvent();
        if (ev != null) {
            // The selected day is always updated, and today's copy too when it is the same day, so
            // both views agree.
            TodayEventScreen.getController(screen).getSelectedDay().removeEvent(ev);
            if (TodayEventScreen.getController(screen).getSelectedDay().isSameDay(
                    TodayEventScreen.getController(screen).getToday())) {
                TodayEventScreen.getController(screen).getToday().removeEvent(ev);
            }
            // Further processing runs on a new thread so that run() returns without waiting for
            // it.
            final Thread t = new EventWorker(this, ev);
            t.start();
        }
        // The view is reset whether or not an event was selected.
        TodayEventScreen.request(screen, 0);
    }

    /**
     * Returns the screen of the given task.
     *
     * @param task the task
     * @return the controlled screen
     */
    static TodayEventScreen screenOf(final DispatchTask task) {
        // Lets EventWorker reach the screen through its dispatcher.
        return task.screen;
    }

}
