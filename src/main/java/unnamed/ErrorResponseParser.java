/*
 * Extracts the first cp:error element of a response text as a Vector holding the cp:code value,
 * then the cp:msg value.
 */
package unnamed;

import java.util.Vector;

/* Reads the error code and message from a server response */
public final class ErrorResponseParser {

    private TagParser parser;

    public ErrorResponseParser() {
        parser = null;
        if (parser == null) {
            parser = new TagParser();
        }
    }

    public final Vector parseErrorResponse(String responseText) {

        int index;
        parser.setData(responseText);
        Vector vector = new Vector(20);

        try {
            // No cp:error tag gives null rather than an empty Vector, and the text stays set in
            // the parser.
            if ((index = parser.findOpenTag(0, "cp:error")) == -1) {
                return null;
            }
            vector.addElement(parser.getTagValue(index, "cp:code"));
            vector.addElement(parser.getTagValue(index, "cp:msg"));
        } catch (NullPointerException e) {
            // A NullPointerException here returns whatever values were added before it.
            return vector;
        }
        parser.setData(null);
        return vector;
    }
}
