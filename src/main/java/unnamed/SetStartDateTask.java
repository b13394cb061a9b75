/*
 * Copies the date picker's date into the EventEditor's start year, month and day. It then has the
 * editor clamp its end date, leave editing, advance a row and call request(1), in that order.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

final class SetStartDateTask implements Runnable
{
    private final EventEditor owner;
    
    SetStartDateTask(final EventEditor owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        final long date = EventEditor.getDatePicker(this.owner).getDate();
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(date));
        EventEditor.setStartYear(this.owner, instance.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as 0.
        EventEditor.setStartMonth(this.owner, instance.get(Calendar.MONTH));
        EventEditor.setStartDay(this.owner, instance.get(Calendar.DAY_OF_MONTH));
        EventEditor.clampEndDate(this.owner);
        EventEditor.setEditing(this.owner, false);
        EventEditor.advanceRow(this.owner);
        EventEditor.request(this.owner, 1);
    }
}
