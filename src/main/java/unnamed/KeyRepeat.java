package unnamed;

/**
 * Key repeat source handed to a FramedItem; the fields ignore it.
 */
public interface KeyRepeat {
}
