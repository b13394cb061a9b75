package unnamed;

import java.util.Vector;

public abstract class Component {
   protected int paddingX;
   protected int paddingY;
   protected int width;
   protected int height;
   protected int flags = 0;
   private Host parent;
   protected int left;
   protected int top;
   protected boolean focused = false;

   /**
    * kind is not stored. With a null parent nothing is registered and construction completes.
    */
   public Component(Host parent, int kind) {
      this.parent = parent;
      if(this.parent != null) {
         // the child list is null here, so adding throws a NullPointerException
         ((Vector)null).addElement(this);
      }

   }
}
