package unnamed;

import com.sonyericsson.o2calendar.Log;

/**
 * Extracts tags and values by plain string search over the text given to setData; nesting and
 * well-formedness are never checked.
 */
public final class TagParser {
    private String XMLData;
    /**
     * Cursor used only inside decodeEntities, which resets it on every call, so two threads must
     * not decode through one instance at the same time.
     */
    private int entityStart;

    public final void setData(String data) {
        XMLData = data;
    }

    /**
     * Find open tag by name
     *
     * @param position The position to start seaching
     * @param name     The name of the tag to seach for
     * @return The position just after the open tag (or a negative value if not found)
     */
    public final int findOpenTag(int position, String name) {
        final String data = XMLData;
        final String openTag = "<" + name + ">";
        // Catches open tags that carry attributes, such as "<item id=...>", which the bare form
        // misses; "<items>" matches neither.
        final String openTagAttr = "<" + name + " ";

        int begin = data.indexOf(openTag, position);
        int begin2 = data.indexOf(openTagAttr, position);

        // Pick the earliest match
        if (begin2 >= 0) {
            // Both searches start at the same position, so the earliest match wins regardless of
            // form.
            if (begin < 0) {
                // Only second match
                begin = begin2;
            } else if (begin2 < begin) {
                // second is found before first, use second
                begin = begin2;
            }
        } else if (begin < 0) {
            // Neither form was found; the negative indexOf result is passed through.
            return begin;
        }

        // Skips to the first '>' after the tag start; "<a x='1'>" at 0 gives 9.
        begin = data.indexOf(">", begin) + 1;

        return begin;
    }

    /**
     * Find close tag by name
     *
     * @param position The position to start seaching
     * @param name     The name of the tag to seach for
     * @return The position just after the close tag (or a negative value if not found)
     */
    public final int findCloseTag(final int position, String name) {
        final String data = XMLData;
        final String closeTag = "</" + name + ">";

        int begin = data.indexOf(closeTag, position);

        // Check if found
        if (begin < 0) {
            return begin;
        }

        // Position just past the close tag; "</a>" found at 3 gives 7.
        begin = data.indexOf(">", begin) + 1;

        return begin;
    }

    /**
     * Decode entities in a string into their corrosponding characters
     *
     * @param source The source string to decode
     * @return The decoded string
     */
    private String decodeEntities(String source) {
        StringBuffer result = new StringBuffer(2048);

        // Init
        entityStart = 0;
        int end = 0;

        // Find beginning of first entity
        entityStart = source.indexOf("&");
        // An '&' at index 0 has no preceding text to copy.
        if (entityStart > 0) {
            // Get substring of characters before entity
            result.append(source.substring(0, entityStart));
        }

        // Loop until no more entities found
        while (entityStart >= 0) {
            // Check if numerical character
            if (source.startsWith("#", entityStart + 1)) {
                try {
                    // Get encoded number
                    final int end2 = source.indexOf(";", entityStart + 2);
                    // Only decimal references are read, so "&#65;" gives 'A'; a parse failure is
                    // logged and the reference is dropped.
                    final String substr = source.substring(entityStart + 2, end2);
                    // Get character and append to result
                    final char c = (char) Integer.parseInt(substr, 10);

                    result.append(String.valueOf(c));
                } catch (final Exception e) {
                    // Log error
                    Log.log("Error parsing character", 10);
                }
            } else {
                // Check for multiple amps
                if (source.substring(entityStart).startsWith("&amp;amp;")) {
                    // Moving entityStart to the inner entity makes the ';' search below skip the whole
                    // double escape, so "&amp;amp;" becomes a single '&'.
                    entityStart += 6;
                    result.append("&");
                } else if (source.substring(entityStart).startsWith("&amp;gt;")) {
                    entityStart += 6;
                    result.append(">");
                } else if (source.substring(entityStart).startsWith("&amp;lt;")) {
                    entityStart += 6;
                    result.append("<");
                } else if (source.substring(entityStart).startsWith("&amp;")) {
                    result.append("&");
                } else if (source.substring(entityStart).startsWith("&gt;")) {
                    result.append(">");
                } else if (source.substring(entityStart).startsWith("&lt;")) {
                    result.append("<");
                } else if (source.substring(entityStart).startsWith("&quot;")) {
                    result.append("\"");
                } else if (source.substring(entityStart).startsWith("&apos;")) {
                    result.append("'");
                } else {
                    // Append raw & since no other entity
                    result.append("&");
                }
            }

            // Find end of entity
            if (source.indexOf(";", entityStart) >= 0) {
                // End is one past the next ';' at or after entityStart, or entityStart + 1 when none remains.
                end = source.indexOf(";", entityStart) + 1;
            } else {
                end = entityStart + 1;
            }

            // Find beginning of next entity
            entityStart = source.indexOf("&", end);

            // Check if found another entity
            if (entityStart > 0) {
                // Get the substring inbetween and append
                result.append(source.substring(end, entityStart));
            }
        }

        // Get remaining characters
        result.append(source.substring(end));

        // Return result
        return result.toString();
    }

    /**
     * Get the tag value
     *
     * @param position Index to start searching
     * @param tag      The tag to get content from
     * @return The content of the tag
     */
    public final String getTagValue(final int position, String tag) {
        // Get data and init names
        final String data = XMLData;
        // Unlike findOpenTag, only the bare "<tag>" form is matched here.
        final String openTag = "<" + tag + ">";

        // Find open tag
        final int begin = data.indexOf(openTag, position);

        // Check if found
        if (begin == -1) {
            return null;
        }

        final int valueStart = data.indexOf(">", begin) + 1;
        // The index of the closing "</tag", used as the substring end.
        final int valueEnd = data.indexOf("</" + tag, valueStart);

        // Without a close tag there is no value
        if (valueEnd == -1) {
            return null;
        }

        // Decode entities so user doesn't have to

        return decodeEntities(data.substring(valueStart, valueEnd));
    }
}
