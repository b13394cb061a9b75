/*
 * Runnable whose constructor ignores its ApplicationData and whose run does nothing.
 */
package com.sonyericsson.o2calendar;

final class PlaceholderTask
    implements Runnable
{

    PlaceholderTask(ApplicationData applicationdata)
    {
    }

    public final void run()
    {
    }
}
