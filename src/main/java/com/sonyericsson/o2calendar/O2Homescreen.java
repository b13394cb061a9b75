package com.sonyericsson.o2calendar;

import com.sonyericsson.homescreen.Homescreen;
import com.sonyericsson.homescreen.HomescreenMIDlet;
import com.sonyericsson.homescreen.KeyListener;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This class prepares the environment for the homescreen, loads shared data and
 * handles state related functions.
 */
public class O2Homescreen extends HomescreenMIDlet implements KeyListener, StateListener, PropertySource {
	// ==========================================================
	// Private fields
	// ==========================================================

	/**
	 * Manages the models and data for the entire application.
	 */
	private ApplicationData controller;

	/**
	 * Manages the views of the entire application.
	 */
	private ScreenHandler screen;

	/**
	 * Handles the shared data across states.
	 */
	private Homescreen homescreen;
	
	/**
	 * Startup-flag
	 */
	private boolean started;
	
	/**
	 * The property names to obtain as MIDlet properties.
	 */
	private String[] propertyNames = {
			"UpdatePath",
			"UpdateInterval",
			"MIDlet-Version" };
	
	/**
	 * JAD values captured once at construction; getStoredAppProperty() falls back to them when
	 * getAppProperty() returns null.
	 */
	private Hashtable storedProperties;
	
	// ==========================================================
	// Constructor for the MIDlet.
	// ==========================================================

	/**
	 * Creates a new O2Homescreen instance.
	 */
	public O2Homescreen() {
		Log.enable(true, 2);
		Log.log("O2Homescreen()", 0);
		storedProperties = new Hashtable();

		started = false;
		// Properties are read before the controller is created, so getStoredAppProperty() can fall
		// back to the stored values from this point on.
		readProperties();
		controller = new ApplicationData(this);
		controller.addStateListener(this);

		try {
			screen = new ScreenHandler(controller);
			controller.addStateListener(screen);
		}
		catch (Exception e) {
			System.out.println("ERROR LOADING IMAGES");
			// If ScreenHandler cannot be built, the MIDlet asks to be destroyed instead of
			// continuing.
			notifyDestroyed();
		}
	}

	// ==========================================================
	// Methods inherited from MIDlet
	// ==========================================================
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		Log.log("O2Homescreen.destroyApp()", 0);

		// A conditional request after startup is treated as the red key. Throwing
		// MIDletStateChangeException refuses destruction. States 2, 3, 7, 13 and 16 refuse it with
		// no state change, state 12 proceeds to state 1 and lets destruction happen, and any other
		// state switches to 0 and refuses it.
		if (!unconditional && started) {
			switch (controller.currentState()) {
			case 2:
			case 3:
			case 7:
			case 13:
			case 16:
				Log.log("Red key pressed, do nothing.", 1);
				throw new MIDletStateChangeException();

			case 12:
				Log.log("Red key pressed, shutdown.", 1);
				controller.setState(1);
				break;

			default:
				Log.log("Red key pressed, go to standby.", 1);
				controller.setState(0);
				throw new MIDletStateChangeException();
			}
		}
		else if (started) {
			Log.log("Shutdown request.", 1);
			controller.setState(1);
		}
		else {
			// Before startApp() nothing is set up, so the request is refused. The exception only
			// has effect when unconditional is false.
			Log.log("Shutdown request or red key before startApp() called.", 10);
			throw new MIDletStateChangeException();
		}
	}

	protected void pauseApp() {
		Log.log("O2Homescreen.pauseApp()", 0);
		
		// The controller is only driven once startApp() has run.
		if (started)
			controller.setState(2);
	}

	// ==========================================================
	// Methods inherited from HomescreenMIDlet
	// ==========================================================
	protected void startApp() {
		Log.log("O2Homescreen.startApp()", 0);
		// startApp() can be called again after pauseApp(); this guard keeps the setup from running
		// twice.
		if (!started) {
			started = true;

			initializeHomescreen();

			// Needs the homescreen obtained in initializeHomescreen(), so the order of these two
			// calls matters.
			leaveStandby();

			// Load resources and initialize variables
			Display display = Display.getDisplay(this);
			// The display is handed over and the screen prepared before it is made current.
			screen.setDisplay(display);
			screen.start();

			// Set the main display
			display.setCurrent(screen);
			
			// Update on startup when an update path is configured
			if (getStoredAppProperty("UpdatePath") != null) {
				// With an UpdatePath configured, startup goes to state 13 instead of signing in
				// directly.
				controller.setState(13);
			}
			else {
				controller.signin();
			}
		}
	}

	/**
	 * Initializes the homescreen and registers the input listener.
	 */
	private void initializeHomescreen() {
		Log.log("O2Homescreen.initializeHomescreen()", 0);

		// Get shared data for handling homescreen where needed
		// and register the event listener from here.
		
		homescreen = getHomescreen();
		homescreen.setStandbyInformation(false);
		// Key 2 is the one keyPressed() handles itself; every other id is forwarded to the screen.
		homescreen.setKey(2, "O2 Cal");
		homescreen.addKeyListener(this);
	}

	/**
	 * Enter and leave standby to set the state as active.
	 */
	private void leaveStandby() {
		Log.log("O2Homescreen.leaveStandby()", 0);
		// Enter first, then leave, so the homescreen always ends in the non-standby state.
		homescreen.enterStandby();
		homescreen.leaveStandby();
	}

	// ==========================================================
	// Methods inherited from StateListener
	// ==========================================================
	public final void stateChanged(int oldState, int newState) {
		Log.log("O2Homescreen.onStateChanged()", 0);
		// homescreen is only assigned in startApp(), so earlier changes must be ignored.
		if (!started)
			return;

		// 0 enters standby, 1 ends the MIDlet, 2 and 3 are ignored, and every other value leaves
		// standby.
		switch (newState) {
		case 0:
			Log.log("O2Homescreen.enterStandby()", 0);
			homescreen.enterStandby();
			break;
			
		case 1:
			notifyDestroyed();
			break;

		case 2:
		case 3:
			break;

		default:
			leaveStandby();
			break;
		}
	}

	// ==========================================================
	// Methods inherited from KeyListener
	// ==========================================================
	public void keyPressed(int eventId) {
		Log.log("O2Homescreen.keyPressed()", 0);

		switch (eventId) {
		case 2: 
			leaveStandby();
			// Standby is left on every press, but state 11 is only entered once the controller
			// reports it is loaded.
			if(controller.isLoaded())
			    controller.setState(11);
		break; 

		default:
			// Forward all other keys to the screen
			screen.keyPressed(eventId);
			break;
		}
	}

	/**
	 * Reads properties from the jad file.
	 */
	private void readProperties() {
		Log.log("O2Homescreen.readProperties()", 0);
		
		// Try to obtain the properties in the array.
		for (int i = 0; i < propertyNames.length; i++) {
			// Try to obtain the property as a MIDlet property.
			String appProperty;
			if ((appProperty = getAppProperty(propertyNames[i])) != null)
				storedProperties.put(propertyNames[i], appProperty);
		}
	}

	/**
	 * Returns the live application property first, then the value stored at construction, and null
	 * if neither exists.
	 */
	public final String getStoredAppProperty(String property) {
		Log.log("O2Homescreen.getStoredAppProperty()", 0);
		String appProperty;
		
		if ((appProperty = getAppProperty(property)) == null) {
			if (storedProperties.containsKey(property))
				appProperty = (String) storedProperties.get(property);
		}
		
		return appProperty;
	}
}
