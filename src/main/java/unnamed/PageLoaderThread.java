package unnamed;

final class PageLoaderThread extends Thread
{
    private final TimeSlotScreen owner;
    private final int keyCode;
    private final long today;
    
    PageLoaderThread(final TimeSlotScreen owner, final int keyCode, final long today) {
        this.owner = owner;
        this.keyCode = keyCode;
        this.today = today;
    }
    
    @Override
    public final void run() {
        // Order matters: owner.keyPressed(keyCode), then gotoDay(today), then the refresh, and the
        // fetch flag is cleared last.
        this.owner.keyPressed(this.keyCode);
        TimeSlotScreen.getController(this.owner).gotoDay(this.today, false);
        TimeSlotScreen.loadDays(this.owner, true);
        TimeSlotScreen.setFetching(this.owner, false);
    }
}
