package unnamed;

/**
 * Owner of a Component. A component built with a null host stands alone.
 */
public interface Host {
}
