package unnamed;

final class PageLoaderThread extends Thread
{
    private final TimeSlotScreen owner;
    private final int page;
    private final long timeout;
    
    PageLoaderThread(final TimeSlotScreen owner, final int page, final long timeout) {
        this.owner = owner;
        this.page = page;
        this.timeout = timeout;
    }
    
    @Override
    public final void run() {
        // Order matters: owner.keyPressed(page), then gotoDay(timeout), then the refresh, and the
        // fetch flag is cleared last.
        this.owner.keyPressed(this.page);
        TimeSlotScreen.getOwner(this.owner).gotoDay(this.timeout, false);
        TimeSlotScreen.refreshDays(this.owner, true);
        TimeSlotScreen.clearFetchFlag(this.owner, false);
    }
}
