package unnamed;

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
    * kind is not stored. A component with a parent is added to the parent's children; with a null
    * parent nothing is registered.
    */
   public Component(Host parent, int kind) {
      this.parent = parent;
      if(this.parent != null) {
         this.parent.getChildren().addElement(this);
      }

   }
}
