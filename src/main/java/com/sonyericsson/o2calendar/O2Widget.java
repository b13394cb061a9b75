package com.sonyericsson.o2calendar;

import com.sonyericsson.lcdui.IdleItem;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This class prepares the environment for the widget, loads shared data and
 * handles state related functions.
 */
public class O2Widget extends MIDlet implements StateListener, PropertySource
{
	/**
	 * The property names to obtain as MIDlet properties.
	 */
	private String[] propertyNames = { "UpdatePath",
			"UpdateInterval", "MIDlet-Version" };

	/**
	 * Hashtable to store properties in.
	 */
	private Hashtable storedProperties = new Hashtable();

	/**
	 * Set on the first startApp(); later calls take the resume branch.
	 */
	private boolean started = false;

	/**
	 * Manages the models and data for the entire application.
	 */
	private ApplicationData controller;

	private WidgetItem idleWidget;

	// ==========================================================
	// Constructor for the MIDlet.

	/**
	 * Creates a new O2Widget instance.
	 */
	public O2Widget()
	{
		Log.enable(true, 2);
		Log.log("O2Widget()", 0);

		try
		{
			readProperties();

			controller = new ApplicationData(this);
			controller.setHomeState(4);
			controller.setViewMode(101);
			// The controller is configured before the widget item receives it.
			idleWidget = new WidgetItem(controller);

			controller.addStateListener(this);
		}
		catch (Exception e)
		{
			Log.log("Exception caught during initialization: " + e.toString(),
					10);
			// Any failure here ends the MIDlet, and controller or idleWidget may be left unset.
			notifyDestroyed();
		}
	}

	// ==========================================================
	// Methods inherited from MIDlet
	// ==========================================================
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		System.out.println("MIDlet: destroyApp()");
		Log.log("O2Widget.destroyApp()", 0);

		// A conditional request after startup is treated as the red key; throwing refuses
		// destruction. State 1 lets it proceed unchanged, 12 moves to state 1 and proceeds, 2, 3,
		// 7, 13 and 16 refuse it, and any other state switches to 0 and refuses it.
		if (!unconditional && started)
		{
			switch (controller.currentState())
			{
				case 1:
					Log.log("Red key pressed while shutting down.", 2);
					break;

				case 2:
				case 3:
				case 7:
				case 13:
				case 16:
					Log.log("Red key pressed, do nothing.", 2);
					throw new MIDletStateChangeException();

				case 12:
					Log.log("Red key pressed, shutdown.", 2);
					controller.setState(1);
					break;

				default:
					Log.log("Red key pressed, go to standby.", 2);
					controller.setState(0);
					throw new MIDletStateChangeException();
			}
		}
		else if (started)
		{
			Log.log("Shutdown request.", 2);
			controller.setState(1);
		}
		else
		{
			Log.log("Shutdown request or red key before startApp() called.",
					10);
			// The exception only refuses destruction when unconditional is false.
			throw new MIDletStateChangeException();
		}
	}

	protected void pauseApp()
	{
		System.out.println("MIDlet: pauseApp()");
		Log.log("O2Widget.pauseApp()", 0);
		if (started)
			controller.setState(2);
	}

	protected void startApp()
	{
		System.out.println("MIDlet: startApp()");
		Log.log("O2Widget.startApp()", 0);
		// The first call sets up the display. Later calls, as after pauseApp(), move the
		// controller to state 3 instead.
		if (!started)
		{
			started = true;

			try
			{
				Display display = Display.getDisplay(this);
				idleWidget.setDisplay(display);
				IdleItem.setOnDisplay(display, idleWidget);

				// try to update on startup
				if (getStoredAppProperty("UpdatePath") != null)
				{
					controller.setState(13);
				}
				else
				{
					controller.signin();
				}
			}
			catch (Exception e)
			{
				Log.log("Error launching O2 Widget" + e.toString(),
						10);
				// started stays true after a failed launch, so the next startApp() takes the
				// resume branch.
				return;
			}
		}
		else
		{
			controller.setState(3);
		}
	}

	/**
	 * Reads properties from the JAD-files.
	 */
	private void readProperties()
	{
		Log.log("O2Widget.readProperties()", 0);
		// Try to obtain the properties in the array.
		for (int i = 0; i < propertyNames.length; i++)
		{
			// Try to obtain the property as a MIDlet property.
			String appProperty;
			if ((appProperty = getAppProperty(propertyNames[i])) != null)
			{
				storedProperties.put(propertyNames[i], appProperty);
			}
		}
	}

	public final String getStoredAppProperty(String property)
	{
		Log.log("O2Widget.getStoredAppProperty()", 0);

		String appProperty;
		if ((appProperty = getAppProperty(property)) == null)
		{
			if (storedProperties.containsKey(property))
			{
				appProperty = (String) storedProperties.get(property);
			}
		}

		return appProperty;
	}

	public final void stateChanged(int oldState, int newState)
	{
		// Only value 1 has an effect here, and it applies even before startApp().
		switch (newState)
		{
			case 1:
				notifyDestroyed();
				break;
		}
	}
}
