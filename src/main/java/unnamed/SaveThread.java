/*
 * Saves the EventEditor's event through its controller, creating it when new and updating it
 * otherwise, then clears the editor's saving flag and switches the controller to state 4 in edit
 * mode or 11 otherwise.
 */
package unnamed;

import com.sonyericsson.o2calendar.Log;

final class SaveThread extends Thread {
   private final EventEditor owner;

   SaveThread(EventEditor owner) {
      this.owner = owner;
   }

   public final void run() {
      if(EventEditor.isNewEvent(this.owner)) {
         EventEditor.getController(this.owner).createNewEvent(EventEditor.getEvent(this.owner));
      } else {
         EventEditor.getController(this.owner).updateEvent(EventEditor.getEvent(this.owner));
      }

      Log.log("Saving done, goto day", 1);
      // The saving flag is cleared only after the create or update call has returned.
      EventEditor.setSaving(this.owner, false);
      EventEditor.getController(this.owner).setState(EventEditor.getController(this.owner).isEditMode() ? 4 : 11);
   }
}
