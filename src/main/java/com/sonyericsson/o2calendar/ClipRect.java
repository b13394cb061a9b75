package com.sonyericsson.o2calendar;

/**
 * Clipping rectangle.
 */
final class ClipRect {
	
	/**
	 * X start point.
	 */
	public int x;

	/**
	 * Y start point.
	 */
	public int y;
	
	/**
	 * Rectangle width.
	 */
	public int width;

	/**
	 * Rectangle height.
	 */
	public int height;

	
	/**
	 * Class constructor.
	 */
	public ClipRect(int x, int y, int width, int height) {
		// Plain mutable holder; callers read and write the public fields directly.
		Log.log("Utils.Clip()", 0);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
