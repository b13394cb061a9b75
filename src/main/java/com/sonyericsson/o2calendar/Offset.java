package com.sonyericsson.o2calendar;

/**
 * The Class Offset represents a simple offset value.
 */
public final class Offset {

    private int offsetX;

    private int offsetY;

    /**
     * Instantiates a new offset.
     * 
     * @param offsetX
     *            the offset x
     * @param offsetY
     *            the offset y
     */
    public Offset(final int offsetX, final int offsetY) {

        this.offsetX = offsetX >= 0 ? offsetX : 0;
        this.offsetY = offsetY >= 0 ? offsetY : 0;
    }

    public final int getOffsetX() {
    	
    	return this.offsetX;
    }
    
    public final int getOffsetY() {
    	
    	return this.offsetY;
    }
}
