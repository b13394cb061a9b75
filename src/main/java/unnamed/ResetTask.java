package unnamed;

/**
 * Reloads the view of a TodayEventScreen.
 */
final class ResetTask implements Runnable {

    /**
     * TodayEventScreen that will be controlled.
     */
    private final TodayEventScreen screen;

    /**
     * controller reference
     *
     * @param controller the screen
     */
    ResetTask(final TodayEventScreen controller) {
        screen = controller;
    }

    /**
     * Reloads the view.
     */
    public void run() {
        // Only the screen is stored, so the reload can be queued and run later.
        TodayEventScreen.reloadView(screen, 0);
    }

}
