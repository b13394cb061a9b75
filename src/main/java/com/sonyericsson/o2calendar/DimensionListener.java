package com.sonyericsson.o2calendar;

public interface DimensionListener
{
    /**
     * Called with the new screen width and main screen height.
     */
    void onDimensionsChanged(final int screenWidth, final int mainScreenHeight);
}
