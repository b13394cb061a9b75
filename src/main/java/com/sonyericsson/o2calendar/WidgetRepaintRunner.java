package com.sonyericsson.o2calendar;

/**
 * Repaints widget. Helper class for repaint call that keeps stored reference to
 * WidgetItem.
 */
final class WidgetRepaintRunner implements Runnable {

    /** widget reference */
    private final WidgetItem widget;

    /**
     * Creates repainter task.
     * @param widgetItem the widget
     */
    WidgetRepaintRunner(final WidgetItem widgetItem) {
        widget = widgetItem;
    }

    /**
     * Repaints the widget.
     */
    public void run() {
        // The widget is captured at construction, so the repaint can run whenever the task is
        // executed.
        WidgetItem.repaintWidget(widget);
    }

}
