package com.sonyericsson.o2calendar;

/**
 * Source of the application properties, such as ServerUrl and UpdatePath from the JAD.
 */
public interface PropertySource {

    /**
     * Returns the named application property.
     * 
     * @param input the property name
     * @return the property value, or null if there is none
     */
    public String getStoredAppProperty(String input);
}
