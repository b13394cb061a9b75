/*
 * Builds one shared set of user-interface strings from a resource file. getInstance creates the
 * instance on first use, and its constructor loads a language file and stores each line's quoted
 * text in labels, in file order. Month and day names are then picked from fixed label positions,
 * and their three-letter and two-letter forms are cut from them. Any error while loading is
 * logged, so arrays not yet assigned at that point stay null.
 */
package com.sonyericsson.o2calendar;

import java.io.InputStream;

/**
 * The Class Language. Singleton class that loads a resource file (.r) to a string array.
 */
public final class Language {

    /** the string array containing the labels. */
    public String[] labels;

    public String[] monthNames;

    public String[] dayNames;

    public String[] shortMonthNames;

    public String[] shortDayNames;
    
    public String[] veryShortDayNames;

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static Language instance;

    /**
     * Class object used only to reach getResourceAsStream; it is loaded on the first lookup and
     * reused by the later ones.
     */
    private static Class classCache;

    /**
     * Instantiates a new language.
     */
    private Language() {
        this("en");
        Log.log("Language()", 0);
    }

    /**
     * Instantiates a new language.
     * 
     * @param language
     *            String with two character language code
     */
    private Language(final String language) {
        Log.log("Language(string)", 0);
        loadLabels(language);
    }

    /**
     * Returns the singleton instance of this class.
     * 
     * @return the instance the Language object
     */
    public static Language getInstance() {

        Log.log("Language.singleton()", 0);

        if (instance == null) {

            // Every instance this method creates loads the "en" resource.
            instance = new Language("en");
        }

        return instance;
    }    

    /**
     * Load labels.
     * 
     * @param language
     *            the language to load, in two letter format (e.g. "en")
     */
    private void loadLabels(final String language) {

        Log.log("Language.loadLabels()", 0);

        InputStream is = null;
        labels = null;
        // Fixed room for 96 labels; a 97th line throws ArrayIndexOutOfBoundsException, which the
        // catch below logs, and the month and day arrays are never built.
        labels = new String[96];

        try {

            // Lookup order is "/lang/<language>.r", then "/lang/" plus the first two characters of
            // language, then "/lang/en.r". With "en" the first two paths are the same, and a code
            // shorter than two characters makes substring throw, which is caught and logged.
            if ((is = (classCache == null 
                    ? (classCache = loadClass("java.lang.Object")) 
                            : classCache).getResourceAsStream("/lang/" + language + ".r")) == null) {
                
                is = (classCache == null 
                        ? (classCache = loadClass("java.lang.Object")) 
                                : classCache)
                        .getResourceAsStream("/lang/" + language.substring(0, 2) + ".r");
            }
            if (is == null) {
                is = (classCache == null 
                        ? (classCache = loadClass("java.lang.Object")) 
                                : classCache).getResourceAsStream("/lang/en.r");
            }
    
            // One line is collected here as raw bytes; a line longer than 1024 bytes overflows the
            // buffer and aborts loading through the catch.
            final byte byteBuffer[] = new byte[1024];
            int byteBufferWriteIndex = 0;
            int labelsArrayIndex = 0;
            int currentByte;
    
            while ((currentByte = is.read()) != -1) {  
                // carriage return ends a label line
                if (currentByte == '\r') { 
                    
                    // Drops the byte after '\r', expected to be the '\n' of a CRLF ending. Text
                    // after the last '\r' is never stored.
                    if (is.skip(1) != 1) {
                        
                        Log.log("loadLabels skip oddity", 10);
                    }
    
                    // The line is decoded only once it is complete, so multi-byte UTF-8 characters
                    // are never split.
                    final String currentLabel = new String(byteBuffer, 0, byteBufferWriteIndex, "UTF8");
    
                    // get the string between the quotation marks
                    final int firstDelimiter = currentLabel.indexOf("\"");
                    // Takes the text between the first two double quotes. For the line x =
                    // "Monday" the quotes are at 4 and 11, giving substring(5, 11), which is
                    // "Monday". A line with fewer than two quotes makes substring throw and ends
                    // the load.
                    final int secondDelimiter = currentLabel.indexOf("\"", firstDelimiter + 1);
    
                    labels[labelsArrayIndex] = currentLabel.substring(firstDelimiter + 1, secondDelimiter);
    
                    labelsArrayIndex++;  
                    byteBufferWriteIndex = 0;
                } else {
                    
                    byteBuffer[byteBufferWriteIndex] = (byte) currentByte;  
                    byteBufferWriteIndex++;
                }
            }
        
            // Each month takes its label from a fixed position in the file's order, so changing
            // the line order of a resource file changes these names.
            monthNames = new String[12];
            
            monthNames[0] = labels[9];
            monthNames[1] = labels[7];
            monthNames[2] = labels[12];
            monthNames[3] = labels[1];
            monthNames[4] = labels[13];
            monthNames[5] = labels[11];
            monthNames[6] = labels[10];
            monthNames[7] = labels[2];
            monthNames[8] = labels[20];
            monthNames[9] = labels[17];
            monthNames[10] = labels[16];
            monthNames[11] = labels[5];
            
            shortMonthNames = new String[monthNames.length];
            
            for (int i = 0; i < monthNames.length; i++) {
                
                // A name shorter than three characters throws StringIndexOutOfBoundsException
                // here, which is caught below.
                shortMonthNames[i] = monthNames[i].substring(0, 3);
            }
            
            dayNames = new String[7];
            
            dayNames[0] = labels[19];
            dayNames[1] = labels[21];
            dayNames[2] = labels[14];
            dayNames[3] = labels[26];
            dayNames[4] = labels[28];
            dayNames[5] = labels[22];
            dayNames[6] = labels[8];
            
            shortDayNames = new String[dayNames.length];
            
            for (int i = 0; i < dayNames.length; i++) {
                
                shortDayNames[i] = dayNames[i].substring(0, 3);
            }
            
            veryShortDayNames = new String[dayNames.length];
            
            for (int i = 0; i < dayNames.length; i++) {
                
                // Two-character forms come from the full day names, not from shortDayNames.
                veryShortDayNames[i] = dayNames[i].substring(0, 2);
            }
        } catch (RuntimeException e) {

            Log.log("Error reading language resource: " + e.toString(), 10);
        } catch (Exception e) {

            Log.log("Error reading language resource: " + e.toString(), 10);
        } finally {

            // Runs on success and on failure, so the stream from whichever lookup succeeded is
            // closed.
            if (is != null) {

                try {

                    is.close();  
                } catch (Exception e) {

                    Log.log("Error closing language resource", 10);
                }
            }
        }
    }
    
    private static Class loadClass(final String className) {
        
        try {
            
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            
            // NoClassDefFoundError is an Error, not an Exception, so neither catch in loadLabels
            // handles it and it leaves the constructor.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
