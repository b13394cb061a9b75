/*
 * Base soft key that holds a display label; the default activate only logs that label.
 */
package unnamed;

import com.sonyericsson.o2calendar.Log;

abstract class SoftKey {
   public String label;

   private SoftKey(GameMenu menu, byte unused) {
   }

   public void activate() {
      Log.log(this.label, 1);
   }

   SoftKey(GameMenu menu) {
      this(menu, (byte)0);
   }
}
