/*
 * Callback receiving a start notice, integer progress updates and a completion notice.
 */
package com.sonyericsson.o2calendar;

public interface ProgressListener
{

    public abstract void onProgress(int progress);

    public abstract void onStart();

    public abstract void onComplete();
}
