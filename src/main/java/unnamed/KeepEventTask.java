package unnamed;

/**
 * Reloads the view of a TodayEventScreen.
 */
final class KeepEventTask implements Runnable {

    /**
     * TodayEventScreen that will be controlled.
     */
    private final TodayEventScreen screen;

    /**
     * controller reference
     *
     * @param screen the screen
     */
    KeepEventTask(final TodayEventScreen screen) {
        this.screen = screen;
    }

    /**
     * Reloads the view.
     */
    public void run() {
        // Only the screen is stored, so the reload can be queued and run later.
        TodayEventScreen.request(screen, 0);
    }

}
