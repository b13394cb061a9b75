/*
 * Stores a start and end instant and an index, and maps both instants to slots on a scale of 14
 * per hour, using Calendar's default zone.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

final class TimeSlot {
   public long startTime;
   public long endTime;
   public int index;
   public int startSlot;
   public int endSlot;

   public TimeSlot(long start, long end, int index) {
      this.startTime = start;
      this.endTime = end;
      this.index = index;
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date(start));
      // 14 units per hour, scaled down from minutes
      this.startSlot = calendar.get(Calendar.HOUR_OF_DAY) * 14 + (int)(calendar.get(Calendar.MINUTE) * 0.23333333F);
      // The end slot is worked out like the start slot, e.g. 09:15 gives 9 * 14 + 3 = 129.
      calendar.setTime(new Date(end));
      this.endSlot = calendar.get(Calendar.HOUR_OF_DAY) * 14 + (int)(calendar.get(Calendar.MINUTE) * 0.23333333F);
   }

   /**
    * Both ends are inclusive.
    */
   public final boolean contains(long time) {
      return time <= this.endTime && time >= this.startTime;
   }
}
