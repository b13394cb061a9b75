/*
 * Builds the plain and bold system fonts in small, medium and large sizes once, when the class
 * loads, and shares them through static fields.
 */
package com.sonyericsson.o2calendar;

import javax.microedition.lcdui.Font;

public final class Fonts {
	public static final Font fontSmall =
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

	public static final Font fontSmallBold =
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);

	public static final Font fontMedium =
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

	public static final Font fontMediumBold =
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

	public static final Font fontLarge =
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_LARGE);

	static {
		// Requests the bold large system font during class initialisation without keeping a
		// reference to it.
		Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_LARGE);
	}
}
