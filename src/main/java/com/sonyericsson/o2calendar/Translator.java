package com.sonyericsson.o2calendar;

/**
 * Interface for translating the server response strings.
 */
public interface Translator {

    /**
     * Translates the given String.
     * 
     * @param input the String to translate
     * @return the translated String
     */
    public String translate(String input);
}
