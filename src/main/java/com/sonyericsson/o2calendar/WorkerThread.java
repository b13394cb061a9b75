package com.sonyericsson.o2calendar;

/**
 *  WorkerThread. Holds a widget reference; does nothing when run.
 */
final class WorkerThread extends Thread {

    /**
     * Widget reference.
     */
    private final WidgetItem widget;

    /**
     * WorkerThread constructor.
     *
     * @param widgetItem the widget
     */
    WorkerThread(final WidgetItem widgetItem) {
        widget = widgetItem;
    }

    /**
     * Does nothing.
     */
    public void run() {
    }

}
