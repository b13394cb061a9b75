package com.sonyericsson.o2calendar;

/**
 * Invalidates widget. Helper class for invalidate call that keeps stored reference to
 * WidgetItem.
 */
final class WidgetInvalidateRunner implements Runnable {

    /** widget reference */
    private final WidgetItem widget;

    /**
     * Creates invalidator task.
     * @param widgetItem the widget
     */
    WidgetInvalidateRunner(final WidgetItem widgetItem) {
        widget = widgetItem;
    }

    /**
     * Invalidates the widget.
     */
    public void run() {
        // The widget is captured at construction, so the invalidate can run whenever the task is
        // executed.
        WidgetItem.invalidateWidget(widget);
    }

}
