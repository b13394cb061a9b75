/*
 * Merges a calendar list from a server response into the Vector given at construction. The
 * response is parsed into CalendarOwnerInfo entries, and each one is appended only when no entry
 * already in the vector has the same name, ignoring case. Existing entries are never replaced. If
 * parsing or a comparison throws, the error is logged and entries appended before it stay. A
 * failure response is only logged.
 */
package com.sonyericsson.o2calendar;

import java.util.Enumeration;
import java.util.Vector;

final class LoadCalendarsHandler implements ResponseHandler {

    private final ApplicationData manager;
    private final Vector calendars;
    
    
    public LoadCalendarsHandler(final ApplicationData manager, final Vector calendars) {
        
        Log.log("LoadCalendarsHandler()", 0);
        this.manager = manager;
        this.calendars = calendars;
    }

    public final void handleSuccess(final String responseText) {
    
        Log.log("LoadCalendarsHandler.handleSuccess()", 0);
        Vector response;
        
        try {
            
            response = ApplicationData.calendarListParserOf(manager).parseCalendars(responseText);
            Enumeration elements = response.elements();
            
            while (elements.hasMoreElements()) {
                
                CalendarOwnerInfo nextCalendar = (CalendarOwnerInfo) elements.nextElement();
                boolean isNew = true;
                
                // Entries appended earlier in this loop are also compared. If the vector holds
                // "Work" and the response is "work", "Home", "HOME", only "Home" is appended.
                for (int i = 0; i < calendars.size(); i++) {
                    
                    CalendarOwnerInfo calendar = (CalendarOwnerInfo) calendars.elementAt(i);
                    
                    // A null name on an entry already in the vector throws NullPointerException.
                    // The catch below logs it, and the remaining response entries are not merged.
                    if (calendar.name.equalsIgnoreCase(nextCalendar.name)) {
                        
                        isNew = false;
                        break;
                    }
                }
                
                if (isNew) {
                    
                    calendars.addElement(nextCalendar);
                }
            }
            
        } catch (Exception e) {
            
            Log.log("Load calendars error:" + e.toString(), 10);
        }
    }

    
    public final void handleFailure(final Vector responseElements) {
    
        Log.log("LoadCalendarsHandler.handleFailure()", 0);
    }
}
