package unnamed;

/**
 * Host of text fields.
 */
public interface FieldContainer extends Host {
}
