/*
 * Loads keymaps and UI strings from bundled resources into static state at startup. init reads the
 * platform version and the locale, then tries the full locale, its first two characters and
 * finally "en" until /keymap/<name>.keymap loads. The first ten lines of that file go into keymaps
 * and the matching -U file goes into unicodeKeymaps, with English defaults added when the result
 * is not English. The same fallback then fills languageStrings from /lang/<name>.lang, and
 * selectKeymap and hasUnicodeKeymaps read what init filled.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class KeymapLoader
{
    static boolean isNewPlatform;
    /**
     * Created by init on its first call and used only to run the private loaders.
     */
    private static KeymapLoader instance;
    private static String locale;
    private static Vector languageStrings;
    /**
     * Entry i holds line i of the loaded .keymap file. init blanks all ten entries before loading,
     * so an entry no loader reaches is an empty string, not null.
     */
    private static String[] keymaps;
    /**
     * Either its own array filled from the -U file, or the very same array as keymaps.
     */
    private static String[] unicodeKeymaps;
    /**
     * English keymaps, loaded only when the locale resolves to another language; set to null when
     * either English file fails with a runtime error.
     */
    private static String[] defaultKeymaps;
    private static String[] defaultUnicodeKeymaps;
    static boolean rightToLeft;
    static int screenWidth;
    static int screenHeight;
    
    static {
        KeymapLoader.isNewPlatform = false;
        KeymapLoader.languageStrings = new Vector();
        KeymapLoader.keymaps = new String[10];
        KeymapLoader.unicodeKeymaps = new String[10];
        KeymapLoader.defaultKeymaps = null;
        KeymapLoader.defaultUnicodeKeymaps = null;
        KeymapLoader.screenWidth = 240;
        KeymapLoader.screenHeight = 320;
    }
    
    /**
     * Compares references, not contents: it is false only once loadKeymap has aliased the unicode
     * set to the plain one.
     */
    public static boolean hasUnicodeKeymaps() {
        return KeymapLoader.keymaps != KeymapLoader.unicodeKeymaps;
    }
    
    /**
     * Returns the stored array itself, so callers share it. useDefault counts only while
     * defaultKeymaps is non-null; otherwise the locale's own plain or unicode set is chosen.
     */
    public static String[] selectKeymap(final boolean unicode, final boolean useDefault) {
        String[] array = KeymapLoader.keymaps;
        if (useDefault && KeymapLoader.defaultKeymaps != null) {
            if (unicode) {
                array = KeymapLoader.defaultUnicodeKeymaps;
            }
            else {
                array = KeymapLoader.defaultKeymaps;
            }
        }
        else if (unicode) {
            array = KeymapLoader.unicodeKeymaps;
        }
        return array;
    }
    
    private void loadDefaultKeymaps() {
        KeymapLoader.defaultKeymaps = new String[10];
        KeymapLoader.defaultUnicodeKeymaps = new String[10];
        InputStream resourceAsStream = null;
        try {
            // A missing resource gives a null stream, and a file with fewer than ten lines makes
            // substring throw. Both end in the RuntimeException handler, which drops the defaults.
            resourceAsStream = this.getClass().getResourceAsStream("/keymap/en.keymap");
            final byte[] data = new byte[resourceAsStream.available()];
            resourceAsStream.read(data);
            String rest = new String(data, "UTF-8");
            for (int i = 0; i < 10; ++i) {
                // Each line loses the character just before its newline, matching CRLF endings:
                // "ab\r\ncd" gives "ab" and leaves "cd". Every keymap file is parsed this way.
                KeymapLoader.defaultKeymaps[i] = rest.substring(0, rest.indexOf("\n") - 1);
                rest = rest.substring(rest.indexOf("\n") + 1);
            }
            try {
                resourceAsStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            resourceAsStream = this.getClass().getResourceAsStream("/keymap/en-U.keymap");
            final byte[] unicodeData = new byte[resourceAsStream.available()];
            resourceAsStream.read(unicodeData);
            String unicodeRest = new String(unicodeData, "UTF-8");
            for (int i = 0; i < 10; ++i) {
                KeymapLoader.defaultUnicodeKeymaps[i] = unicodeRest.substring(0, unicodeRest.indexOf("\n") - 1);
                unicodeRest = unicodeRest.substring(unicodeRest.indexOf("\n") + 1);
            }
            resourceAsStream.close();
        }
        catch (RuntimeException ex) {
            System.out.println("Default keymap not found");
            // Only defaultKeymaps is cleared, but selectKeymap and init test just that field, so
            // the default unicode set is never used after this.
            KeymapLoader.defaultKeymaps = null;
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true once the plain file has given ten lines, whether or not the -U file loads.
     * Returns false when the plain resource is missing, since available() on its null stream
     * throws, or when reading throws an IOException other than EOFException. Lines written before
     * a failure stay in keymaps.
     */
    private boolean loadKeymap(final String language) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/keymap/" + language + ".keymap");
            final byte[] data = new byte[resourceAsStream.available()];
            resourceAsStream.read(data);
            String rest = new String(data, "UTF-8");
            for (int i = 0; i < 10; ++i) {
                KeymapLoader.keymaps[i] = rest.substring(0, rest.indexOf("\n") - 1);
                rest = rest.substring(rest.indexOf("\n") + 1);
            }
            // Arabic and Hebrew lines are stored reversed, so "abc" becomes "cba", and rightToLeft
            // records the direction.
            if (language.equals("ar") || language.equals("he")) {
                KeymapLoader.rightToLeft = true;
                for (int i = 0; i < 10; ++i) {
                    KeymapLoader.keymaps[i] = new StringBuffer(KeymapLoader.keymaps[i]).reverse().toString();
                }
            }
            else {
                KeymapLoader.rightToLeft = false;
            }
            try {
                resourceAsStream.close();
            }
            catch (Exception ex) {}
            try {
                // A missing -U file throws on the null stream and reaches the inner handler, so it
                // never fails the plain load.
                resourceAsStream = this.getClass().getResourceAsStream("/keymap/" + language + "-U.keymap");
                final byte[] unicodeData = new byte[resourceAsStream.available()];
                resourceAsStream.read(unicodeData);
                String unicodeRest = new String(unicodeData, "UTF-8");
                for (int i = 0; i < 10; ++i) {
                    KeymapLoader.unicodeKeymaps[i] = unicodeRest.substring(0, unicodeRest.indexOf("\n") - 1);
                    unicodeRest = unicodeRest.substring(unicodeRest.indexOf("\n") + 1);
                }
                if (language.equals("ar") || language.equals("he")) {
                    KeymapLoader.rightToLeft = true;
                    for (int i = 0; i < 10; ++i) {
                        KeymapLoader.unicodeKeymaps[i] = new StringBuffer(KeymapLoader.unicodeKeymaps[i]).reverse().toString();
                    }
                }
                else {
                    KeymapLoader.rightToLeft = false;
                }
            }
            catch (RuntimeException ex) {
                // No unicode keymap: share the plain one.
                KeymapLoader.unicodeKeymaps = KeymapLoader.keymaps;
            }
            final boolean loaded = true;
            try {
                // After a missing -U file the stream is null, so close throws and the catch still
                // returns true; the finally block then tries closing again.
                resourceAsStream.close();
                return loaded;
            }
            catch (Exception ex) {
                return loaded;
            }
        }
        catch (EOFException ex) {
            return true;
        }
        catch (RuntimeException ex) {
            System.out.println("Keymap for " + language + " not found");
        }
        catch (IOException ex) {
            System.out.println("Keymap for " + language + " not found");
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex) {}
        }
        return false;
    }
    
    /**
     * Reads characters through a UTF-8 reader, ending lines at CR or LF, and each line with text
     * becomes one entry. The terminator that ends a line of text is skipped, and further
     * terminators alternate between being skipped and adding an empty entry. So "a\r\n\r\nb" gives
     * "a", "", "b", but "a\n\nb" gives "a", "b". Returns false only for a missing resource or a
     * failed first read.
     */
    private boolean loadLanguage(final String language) {
        // Cleared first, so a failed attempt leaves the list empty for the next fallback.
        KeymapLoader.languageStrings.removeAllElements();
        boolean done = false;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/lang/" + language + ".lang");
        if (resourceAsStream == null) {
            return false;
        }
        try {
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, "UTF-8");
            final StringBuffer sb = new StringBuffer(500);
            int n;
            boolean blankLine;
            try {
                n = inputStreamReader.read();
                // Starting true makes a terminator at the very start of the file add an empty
                // entry at once.
                blankLine = true;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
            while (!done) {
                while (n != 10 && n != 13) {
                    if (n == -1) {
                        done = true;
                        break;
                    }
                    blankLine = false;
                    sb.append((char)n);
                    n = inputStreamReader.read();
                }
                if (sb.length() == 0 && !done) {
                    if (blankLine) {
                        KeymapLoader.languageStrings.addElement("");
                        blankLine = false;
                    }
                    else {
                        blankLine = true;
                    }
                    n = inputStreamReader.read();
                }
                else {
                    if (sb.length() == 0 && done) {
                        break;
                    }
                    KeymapLoader.languageStrings.addElement(sb.toString());
                    sb.setLength(0);
                    n = inputStreamReader.read();
                    if (done) {
                        break;
                    }
                    continue;
                }
            }
            inputStreamReader.close();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Each call blanks and reloads every set, reusing the single instance.
     */
    public static void init() {
        final String property = System.getProperty("com.sonyericsson.java.platform");
        try {
            if (property != null) {
                // Characters from index 3 up to the first dot give the major number, and those
                // between the first and second dot give the minor. So 8.5 and 9.0 set the flag and
                // 8.4 does not. A value without a second dot throws here, and the flag stays
                // false.
                final int index = property.indexOf(".");
                final int major = Integer.parseInt(property.substring(3, index));
                final int minor = Integer.parseInt(property.substring(index + 1, property.indexOf(".", index + 1)));
                if (major > 8 || (major == 8 && minor >= 5)) {
                    KeymapLoader.isNewPlatform = true;
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Error parsing " + property);
        }
        if (KeymapLoader.instance == null) {
            KeymapLoader.instance = new KeymapLoader();
        }
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        KeymapLoader.locale = System.getProperty("microedition.locale");
        for (int i = 0; i < 10; ++i) {
            KeymapLoader.keymaps[i] = "";
            KeymapLoader.unicodeKeymaps[i] = "";
        }
        // english marks an English keymap, whether by locale or by fallback; no separate English
        // defaults are loaded for it.
        boolean english = KeymapLoader.locale.startsWith("en");
        // Example: locale "sv-SE" tries sv-SE, then sv, then en; a two-character locale goes from
        // itself straight to en.
        if (!KeymapLoader.instance.loadKeymap(KeymapLoader.locale)) {
            if (KeymapLoader.locale.length() > 2) {
                if (!KeymapLoader.instance.loadKeymap(KeymapLoader.locale.substring(0, 2))) {
                    KeymapLoader.instance.loadKeymap("en");
                    english = true;
                }
            }
            else {
                KeymapLoader.instance.loadKeymap("en");
                english = true;
            }
        }
        if (!english) {
            KeymapLoader.instance.loadDefaultKeymaps();
        }
        if (!KeymapLoader.isNewPlatform) {
            KeymapLoader.keymaps[0] = KeymapLoader.keymaps[0].substring(1);
            if (KeymapLoader.hasUnicodeKeymaps()) {
                KeymapLoader.unicodeKeymaps[0] = KeymapLoader.unicodeKeymaps[0].substring(1);
            }
            if (KeymapLoader.defaultKeymaps != null) {
                KeymapLoader.defaultKeymaps[0] = KeymapLoader.defaultKeymaps[0].substring(1);
                KeymapLoader.defaultUnicodeKeymaps[0] = KeymapLoader.defaultUnicodeKeymaps[0].substring(1);
            }
        }
        // Language strings start again from the full locale, whichever keymap was chosen.
        if (!KeymapLoader.instance.loadLanguage(KeymapLoader.locale)) {
            if (KeymapLoader.locale.length() > 2) {
                if (!KeymapLoader.instance.loadLanguage(KeymapLoader.locale.substring(0, 2))) {
                    KeymapLoader.instance.loadLanguage("en");
                }
            }
            else {
                KeymapLoader.instance.loadLanguage("en");
            }
        }
    }
}
