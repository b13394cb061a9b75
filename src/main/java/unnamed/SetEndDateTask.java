/*
 * Copies the date picker's date into the editor's end year, month and day, then calls
 * clampEndDate, leaves editing, advances the row and issues request 1.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

final class SetEndDateTask implements Runnable {
   private final EventEditor owner;

   SetEndDateTask(EventEditor owner) {
      this.owner = owner;
   }

   /**
    * Copies the picked date into the end fields. Calendar months are zero-based, so January is
    * stored as 0.
    */
   public final void run() {
      long date = EventEditor.getDatePicker(this.owner).getDate();
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date(date));
      EventEditor.setEndYear(this.owner, calendar.get(Calendar.YEAR));
      EventEditor.setEndMonth(this.owner, calendar.get(Calendar.MONTH));
      EventEditor.setEndDay(this.owner, calendar.get(Calendar.DAY_OF_MONTH));
      // Runs after all three end parts are set, so it works on the whole picked date rather than a
      // mix of old and new parts.
      EventEditor.clampEndDate(this.owner);
      EventEditor.setEditing(this.owner, false);
      EventEditor.advanceRow(this.owner);
      EventEditor.request(this.owner, 1);
   }
}
