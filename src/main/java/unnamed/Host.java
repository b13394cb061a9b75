package unnamed;

import java.util.Vector;

/**
 * Owner of a Component. A component built with a host is added to its children; one built with a
 * null host stands alone.
 */
public interface Host {
   Vector getChildren();
}
