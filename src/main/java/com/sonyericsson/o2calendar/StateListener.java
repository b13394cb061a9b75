package com.sonyericsson.o2calendar;

public interface StateListener
{
    /**
     * Called with the previous and the new state after the state changes.
     */
    void stateChanged(final int previousState, final int newState);
}
