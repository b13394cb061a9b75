package com.sonyericsson.o2calendar;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Implements the view of a state. The view is to handle the state's graphics
 * and resources.
 * <p>
 * Upon the occurrence of a request due to user interaction the request is used
 * to change state. Requests are generated using the {@link #request(int)}
 * method.
 */
public abstract class Screen {
	// ==========================================================
	// Protected fields
	// ==========================================================

	/**
	 * The application controller.
	 */
	protected ApplicationData controller;

	/**
	 * The system image collection.
	 */
	protected ImageCache images;

	/**
	 * The system language collection.
	 */
	protected Language metrics;

	// ==========================================================
	// Private fields
	// ==========================================================

	/**
	 * The list with request listeners.
	 */
	private Vector requestListeners;

	// ==========================================================
	// Constructor
	// ==========================================================

	/**
	 * Constructs a new view.
	 * 
	 * @param data
	 *            The manager of the models.
	 */
	public Screen(final ApplicationData data) {
		// The image and language collections are shared singletons, not per-screen copies.
		Log.log("Screen()", 0);
		controller = data;

		requestListeners = new Vector();
		// The first call loads every image, so a missing resource fails the construction of the
		// first Screen.
		images = ImageCache.getInstance();
		metrics = Language.getInstance();
	}

	// ==========================================================
	// Public methods
	// ==========================================================

	/**
	 * Adds an object to the list of listeners. The method on the listener that
	 * is called is {@link ResultCallback#onResult(int)}. The listeners are
	 * called in order of registration.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public final void addRequestListener(final ResultCallback listener) {
		Log.log("Screen.addRequestListener()", 0);
		// Listeners are never removed, and adding one twice makes it receive each request twice.
		requestListeners.addElement(listener);
	}

	/**
	 * Notifies all request listeners of the given request.
	 */
	final protected void request(final int request) {
		Log.log("Screen.request(int, Listener)", 0);
		// Listeners run synchronously on the caller's thread, in registration order. A listener
		// that throws stops the ones after it.
		for (int i = 0; i < requestListeners.size(); i++) {
			((ResultCallback) requestListeners.elementAt(i)).onResult(request);
		}
	}

	/**
	 * Gets the width of the screen.
	 */
	protected final int getScreenWidth() {
		// The width is the X offset of the controller's screen size.
		return controller.getScreenSize().getOffsetX();
	}

	/**
	 * Gets the height of the screen.
	 */
	protected final int getScreenHeight() {
		// The height is the Y offset of the controller's screen size.
		return controller.getScreenSize().getOffsetY();
	}

	// ==========================================================
	// Methods for responding to events from interface
	// ==========================================================
	/**
	 * Called when a key is pressed.
	 * 
	 * @param keyCode
	 *            The key code of the key that changed state.
	 */
	public void keyPressed(final int keyCode) {
		// The default key handlers only log; subclasses override the ones they need.
		Log.log("Screen.keyPressed()", 0);
	}

	/**
	 * Called when a key is released.
	 * 
	 * @param keyCode
	 *            The key code of the key that changed state.
	 */
	public void keyReleased(final int keyCode) {
		Log.log("Screen.keyReleased()", 0);
	}

	/**
	 * Called when a key is repeated.
	 * 
	 * @param keyCode
	 *            The key code of the key that changed state.
	 */
	public void keyRepeated(final int keyCode) {
		Log.log("Screen.keyRepeated()", 0);
	}

	/**
	 * Called when the implementing state needs to repaint itself.
	 * <p>
	 * The {@link #paint(Graphics)} implementation should contain the code that
	 * paints the entire view.
	 * 
	 * @param g
	 *            The system graphics object to paint on.
	 */
	public abstract void paint(final Graphics g);

	/**
	 * Called whenever the model has changed.
	 * <p>
	 * The {@link #update()} implementation should update the view.
	 */
	public abstract void update();

	/**
	 * Defines what menu options each screen should implement.
	 * 
	 * @return A <tt>Command</tt> array of Command objects.
	 */
	public abstract Command[] getCommands();

	public abstract void onCommand(Command command);

	public abstract boolean isDone();

}
