/*
 * Takes a server response for one day and parses it into CalendarEvent objects with the
 * controller's event parser. It collects them, then adds each collected event to that day.
 */
package com.sonyericsson.o2calendar;

import java.util.Enumeration;
import java.util.Vector;

final class LoadTodayHandler implements ResponseHandler {

	// ==========================================================
	// Private fields
	// ==========================================================

	private Vector loadedItems;

	private final CalendarDay day;
	
	private final ApplicationData controller;

	// ==========================================================
	// Constructors
	// ==========================================================

	public LoadTodayHandler(ApplicationData controller, CalendarDay day) {
		this.controller = controller;
		Log.log("LoadTodayHandler()", 0);

		// The list is never cleared, so a second handleSuccess on the same handler adds the
		// earlier events to the day again.
		loadedItems = new Vector();
		this.day = day;
	}

	// ==========================================================
	// Methods inherited from ResponseHandler
	// ==========================================================

	public final void handleSuccess(final String response) {
		Log.log("LoadTodayHandler.handleSuccess()", 0);

		// A parse or cast error is only logged; events collected before it are still passed on
		// below.
		try {

			Vector elements = ApplicationData.eventParserOf(controller).parseEvents(response);

			Enumeration elementsEnum = elements.elements();
			while (elementsEnum.hasMoreElements()) {
				CalendarEvent event = (CalendarEvent) elementsEnum.nextElement();
				Log.log(event.toString(), 0);
				loadedItems.addElement(event);
			}
			
		} catch (Exception e) {
			Log.log("Load today error:" + e.toString(), 0);
		}

		// Pass all loaded events to the day
		for (int i = 0; i < loadedItems.size(); i++) {
			CalendarEvent item = (CalendarEvent) loadedItems.elementAt(i);
			day.addEvent(item);
		}
	}

	/**
	 * Failures are only logged; the day is not notified.
	 */
	public final void handleFailure(final Vector errors) {
		Log.log("LoadTodayHandler.handleFailure()", 0);
	}
}
