/*
 * Loads every PNG the user interface draws from the JAR in one pass and hands them out through a
 * single lazily created instance. getInstance builds the object on first use, and the constructor
 * fills the public image fields through loadImage. loadImage lets any failure escape unchecked, so
 * one missing resource aborts the whole construction. Screens read the fields directly after that.
 */
package com.sonyericsson.o2calendar;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	/**
	 * Stays null until the first getInstance call whose construction completes.
	 */
	static private ImageCache instance = null;

	public Image loginBackground;

	public Image activeSelectionBlue;

	public Image activeSelectionBlueFat;

	public Image browseBackground;

	public Image browseTabs;

	public Image browseSelection;

	public Image browseMultiday;

	public Image button;

	public Image button2;

	public Image checkboxEmpty;

	public Image editBackground;

	public Image editLine;

	public Image editSelected;

	public Image iconCheckfill;

	public Image iconClock;

	public Image iconDotSelected;

	public Image iconDotUnselected;

	public Image iconDown;

	public Image iconDownWhite;

	public Image iconMan;

	public Image iconManWhite;

	public Image iconTodayDot1;

	public Image iconTodayDot2;

	/**
	 * Six images: indices 0 to 2 come from l, c and r, and indices 3 to 5 from l_a, c_a and r_a;
	 * textfieldsBlack follows the same order with the _black files.
	 */
	public Image[] textfields;

	public Image[] textfieldsBlack;

	public Image iconUp;

	public Image iconUpWhite;

	public Image inactiveBackground;

	public Image lineVertical;

	public Image monthBackground;

	public Image monthSelection;

	public Image optionsSelection;

	public Image selectBackground;

	public Image selectSelection;

	public Image smallPopup;

	public Image spinnerSmall;

	public Image viewBackground;

	public Image widgetActiveBackground;

	public Image widgetPopup;

	public Image widgetButton1;

	public Image widgetCheckbox;

	public Image widgetCheckfill;

	public Image widgetMonthBackground;

	public Image widgetMonthSelectionWhite;

	// Don't allow direct instantiation
	private ImageCache() {

		browseBackground = loadImage("/browse_background.png");

		browseTabs = loadImage("/browse_tabs.png");
		browseSelection = loadImage("/browse_selection.png");
		browseMultiday = loadImage("/browse_multiday.png");

		iconTodayDot1 = loadImage("/icon_today_dot_1.png");

		optionsSelection = loadImage("/options_selection.png");

		editSelected = loadImage("/edit_selected_2.png");
		editBackground = loadImage("/edit_background.png");
		editLine = loadImage("/edit_line.png");

		iconUp = loadImage("/icon_up.png");
		iconUpWhite = loadImage("/icon_up_white.png");
		iconDown = loadImage("/icon_down.png");
		iconDownWhite = loadImage("/icon_down_white.png");

		// The array length of 6 must match the number of files loaded into it below.
		textfields = new Image[6];
		textfields[0] = loadImage("/textfield/l.png");
		textfields[1] = loadImage("/textfield/c.png");
		textfields[2] = loadImage("/textfield/r.png");
		textfields[3] = loadImage("/textfield/l_a.png");
		textfields[4] = loadImage("/textfield/c_a.png");
		textfields[5] = loadImage("/textfield/r_a.png");

		textfieldsBlack = new Image[6];
		textfieldsBlack[0] = loadImage("/textfield/l_black.png");
		textfieldsBlack[1] = loadImage("/textfield/c_black.png");
		textfieldsBlack[2] = loadImage("/textfield/r_black.png");
		textfieldsBlack[3] = loadImage("/textfield/l_a_black.png");
		textfieldsBlack[4] = loadImage("/textfield/c_a_black.png");
		textfieldsBlack[5] = loadImage("/textfield/r_a_black.png");

		viewBackground = loadImage("/view_background.png");

		iconClock = loadImage("/icon_clock.png");
		iconMan = loadImage("/icon_man.png");
		iconManWhite = loadImage("/icon_man_white.png");

		selectBackground = loadImage("/select_background_1.png");
		selectSelection = loadImage("/select_selection.png");

		iconDotSelected = loadImage("/icon_dot_selected.png");
		iconDotUnselected = loadImage("/icon_dot_unselected.png");
		// The image is not stored, but loadImage still runs, so a missing file here fails
		// construction like any other.
		loadImage("/active_background_fivetab.png");

		inactiveBackground = loadImage("/inactive_background.png");
		activeSelectionBlue = loadImage("/active_selection_blue.png");
		activeSelectionBlueFat = loadImage("/active_selection_blue_fat.png");

		loadImage("/icon_today_dot_3.png");

		smallPopup = loadImage("/small_popup.png");

		lineVertical = loadImage("/line_vertical.png");

		loginBackground = loadImage("/login_background.png");

		iconCheckfill = loadImage("/icon_checkfill_1.png");

		button = loadImage("/button.png");
		button2 = loadImage("/button2.png");

		monthBackground = loadImage("/month_background.png");
		monthSelection = loadImage("/month_selection.png");
		iconTodayDot2 = loadImage("/icon_today_dot_2.png");

		spinnerSmall = loadImage("/spinner_small.png");

		checkboxEmpty = loadImage("/checkbox_empty.png");

		loadImage("/widget_idle_bg.png");
		widgetActiveBackground = loadImage("/widget_active_bg.png");

		widgetPopup = loadImage("/widget_popup.png");

		widgetButton1 = loadImage("/widget_button1.png");

		widgetCheckbox = loadImage("/widget_checkbox.png");
		widgetCheckfill = loadImage("/widget_checkfill.png");

		widgetMonthBackground = loadImage("/widget_month_bg.png");
		widgetMonthSelectionWhite = loadImage("/widget_month_selection_white.png");

		loadImage("/empty_strip.png");
	}

	static public ImageCache getInstance() {
		// If the constructor throws, instance is never assigned and the next call tries to load
		// everything again.
		if (instance == null) {
			instance = new ImageCache();
		}

		return instance;
	}

	/**
	 * Throws an IOException if resource not found.
	 * 
	 * @param path
	 *            The resource path of the image.
	 * @return The image
	 */
	private static Image loadImage(String path) {
		try {
			// createImage throws IOException when the resource is absent; the null check turns a
			// null result into the same kind of error.
			Image image = Image.createImage(path);
			
			if (image == null) {
				throw new IOException("createImage(\"" + path + "\") returned null");
			}
			
			return image;
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at compile time, so no check happens at run time and the
		// original Throwable is thrown as it is. The RuntimeException return type exists only so
		// callers can write throw rethrow(x); the method never returns.
		throw (T) thrown;
	}
}
