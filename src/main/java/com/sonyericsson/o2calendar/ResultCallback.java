/*
 * Callback that receives one integer result from the code it is handed to.
 */
package com.sonyericsson.o2calendar;

public interface ResultCallback
{

    public abstract void onResult(int result);
}
