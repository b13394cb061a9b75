package unnamed;

/**
 * Handles a key on a BrowseDaysScreen, moves to the given day and
 * fetches the days in the background.
 */
final class RefreshThread extends Thread {

    /**
     * Controller reference.
     */
    private final BrowseDaysScreen screen;

    /**
     * Time passed on to gotoDay.
     */
     private final long mTimeStamp;

     /**
      * Key code to handle.
      */
     private final int mItem;

    /**
     * Creates the task.
     *
     * @param controller the screen
     * @param item key code
     * @param millisOffset time
     */
    RefreshThread(final BrowseDaysScreen controller, final int item,
            final long millisOffset) {
        screen = controller;
        mItem = item;
        mTimeStamp = millisOffset;
    }

    /**
     * Day change task.
     */
    public void run() {
        // Runs off the caller's thread: the key is handled first, then the jump to the stored
        // time, the fetch, and finally clearing the key repeat.
        screen.keyPressed(mItem);
        BrowseDaysScreen.getController(screen).gotoDay(mTimeStamp, false);
        screen.fetchDays(true);
        BrowseDaysScreen.resetKeyRepeat(screen, false);
    }

}
