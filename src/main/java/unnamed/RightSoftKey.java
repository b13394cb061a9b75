package unnamed;

import com.sonyericsson.o2calendar.Language;

final class RightSoftKey extends SoftKey {
   private final GameMenu owner;

   public RightSoftKey(GameMenu owner) {
      super(owner);
      this.owner = owner;
      this.label = Language.getInstance().labels[62];
   }

   /**
    * Logs out, dropping the saved state, before moving the activity to state 1, and skips the base logging.
    */
   public final void activate() {
      GameMenu.getController(this.owner).logout(true);
      GameMenu.getController(this.owner).setState(1);
   }
}
