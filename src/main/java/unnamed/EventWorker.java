package unnamed;

import com.sonyericsson.o2calendar.CalendarEvent;

/**
 * Background part of DispatchTask.
 */
final class EventWorker extends Thread {

    /**
     * Dispatcher that is controllable.
     */
    private final DispatchTask dispatcher;

    /**
     * Event that is going to change.
     */
    private final CalendarEvent event;

    /**
     * Creates the worker.
     * @param dispatch d
     * @param ev e
     */
    EventWorker(final DispatchTask dispatch, final CalendarEvent ev) {
        this.dispatcher = dispatch;
        this.event = ev;
    }

    /**
     * Threaded event handling process.
     */
    public void run() {
        // getOriginalEvent runs on this thread. A null result means there is nothing to apply.
        final CalendarEvent original = TodayEventScreen.getController(
                DispatchTask.screenOf(dispatcher)).getOriginalEvent(event);
        if (original != null) {
            // The event is deleted before the reload, so the lists come back without it.
            TodayEventScreen.getController(DispatchTask.screenOf(dispatcher)).deleteEvent(original);
            TodayEventScreen.getController(DispatchTask.screenOf(dispatcher)).update();
        }
    }

}
