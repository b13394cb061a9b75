package unnamed;

import com.sonyericsson.o2calendar.CalendarEvent;

/* Fetches the original of an event in the background and deletes it */
final class DeleteEventThread extends Thread {

    private final CalendarEvent event;
    private final GameMenu menu;

    DeleteEventThread(GameMenu menu, CalendarEvent event) {
        this.menu = menu;
        this.event = event;
    }

    /**
     * Runs on its own thread. Nothing is deleted or updated when no original event is found.
     */
    public final void run() {
        CalendarEvent original;
        if ((original = GameMenu.getController(menu).getOriginalEvent(event)) != null) {
            GameMenu.getController(menu).deleteEvent(original);
            GameMenu.getController(menu).update();
        }
    }
}
