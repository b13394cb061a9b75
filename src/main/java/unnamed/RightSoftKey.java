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
    * Makes the view visible before moving the activity to state 1, and skips the base logging.
    */
   public final void activate() {
      GameMenu.getViewContext(this.owner).setVisible(true);
      GameMenu.getActivityContext(this.owner).setState(1);
   }
}
