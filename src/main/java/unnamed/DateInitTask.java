package unnamed;

import java.util.Calendar;
import java.util.Date;

final class DateInitTask implements Runnable {
   private final EventEditor owner;

   DateInitTask(EventEditor owner) {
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
      EventEditor.setEndYear(this.owner, calendar.get(1));
      EventEditor.setEndMonth(this.owner, calendar.get(2));
      EventEditor.setEndDay(this.owner, calendar.get(5));
      EventEditor.refreshEndDate(this.owner);
      EventEditor.clearEditing(this.owner, false);
      EventEditor.advanceRowStatic(this.owner);
      EventEditor.refreshRows(this.owner, 1);
   }
}
