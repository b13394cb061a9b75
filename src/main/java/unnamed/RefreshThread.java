package unnamed;

/**
 * Handles a key on a BrowseDaysScreen, moves to the given day and
 * fetches the days in the background.
 */
final class RefreshThread extends Thread {

    /**
     * Screen reference.
     */
    private final BrowseDaysScreen screen;

    /**
     * Time passed on to gotoDay.
     */
     private final long mTimeStamp;

     /**
      * Key code to handle.
      */
     private final int mKeyCode;

    /**
     * Creates the task.
     *
     * @param screen the screen
     * @param keyCode key code
     * @param timeStamp time
     */
    RefreshThread(final BrowseDaysScreen screen, final int keyCode,
            final long timeStamp) {
        this.screen = screen;
        mKeyCode = keyCode;
        mTimeStamp = timeStamp;
    }

    /**
     * Day change task.
     */
    public void run() {
        // Runs off the caller's thread: the key is handled first, then the jump to the stored
        // time, the fetch, and finally clearing the key repeat.
        screen.keyPressed(mKeyCode);
        BrowseDaysScreen.getController(screen).gotoDay(mTimeStamp, false);
        screen.fetchDays(true);
        BrowseDaysScreen.resetKeyRepeat(screen, false);
    }

}
