/*
 * Fills an existing CalendarEvent from a server response. On success the text is parsed into
 * events, and only when exactly one event comes back are its values copied into the event given at
 * construction; any other count, or an exception while parsing or copying, is only logged. Failure
 * responses are logged and change nothing.
 */
package com.sonyericsson.o2calendar;

import java.util.Vector;

final class GetEventHandler implements ResponseHandler {

    private final ApplicationData manager;
    private final CalendarEvent event;

    public GetEventHandler(final ApplicationData manager, final CalendarEvent event) {
        this.manager = manager;

        Log.log("GetEventHandler()", 0);
        this.event = event;
    }


    public final void handleSuccess(final String responseText) {

        Log.log("GetEventHandler.handleSuccess()", 0);
        
        try {
            
            Vector response = ApplicationData.eventParserOf(manager).parseEvents(responseText);
          
            if (response.size() == 1) {
                
                // copyFrom is called on the held event, so the change reaches whoever kept a
                // reference to that object.
                this.event.copyFrom((CalendarEvent) response.firstElement());
            } else {
                
                Log.log("Get event error", 10);
            }
        } catch (Exception e) {
            
            Log.log("Get event error:" + e.toString(), 10);
        }
    }


    public final void handleFailure(final Vector responseElements) {

        Log.log("GetEventHandler.handleFailure()", 0);
    }
}
