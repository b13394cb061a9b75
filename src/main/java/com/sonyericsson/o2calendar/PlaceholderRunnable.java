/*
 * Runnable whose constructor ignores its ApplicationData and whose run does nothing.
 */
package com.sonyericsson.o2calendar;

final class PlaceholderRunnable
    implements Runnable
{
    PlaceholderRunnable(ApplicationData applicationdata)
    {
    }

    public final void run()
    {
    }
}
