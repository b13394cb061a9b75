/*
 * Soft key labelled with Language entry 53; activating it sets the owning GameMenu's controller to
 * state 8 and skips the base logging.
 */
package unnamed;

import com.sonyericsson.o2calendar.Language;

final class LeftSoftKey extends SoftKey {
   private final GameMenu owner;

   public LeftSoftKey(GameMenu owner) {
      super(owner);
      this.owner = owner;
      this.label = Language.getInstance().labels[53];
   }

   public final void activate() {
      GameMenu.getController(this.owner).setState(8);
   }
}
