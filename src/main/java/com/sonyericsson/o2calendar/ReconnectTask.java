/*
 * Keeps retrying the controller's connection until its connector reports connected, waiting two
 * minutes before each attempt. Once connected, it shows message label 81 as important in state 16,
 * then runs the controller's buffered calls in order and triggers an update. The whole run holds
 * this task's own monitor, and it finally clears the controller's reconnecting flag.
 */
package com.sonyericsson.o2calendar;

final class ReconnectTask implements Runnable {
    private final ApplicationData controller;

    ReconnectTask(ApplicationData controller) {
        super();

        this.controller = controller;
    }

    public final void run() {
        synchronized (this) {
            // Try to reconnect.
            while (!ApplicationData.connectorOf(controller).isConnected()) {
                // Wait before retrying.
                try {
                    // The first attempt comes only after a full 120000 ms wait. A notify on this
                    // task ends the wait early, and an interrupt is logged but the attempt is
                    // still made.
                    this.wait(120000);
                } catch (InterruptedException e) {
                    Log.log("Interrupted while sleeping.", 10);
                }

                Log.log("Attempting to reconnect...", 1);
                if (controller.refreshConnection(true)) {
                    Log.log("Reconnect success", 1);
                    break;
                }
                Log.log("Reconnect failed", 1);
            }

            if (ApplicationData.connectorOf(controller).isConnected()) {
                ApplicationData.replaceMessage(controller, Language.getInstance().labels[81]);
                ApplicationData.markMessageImportant(controller, 1);
                controller.setState(16);
            }
            
            // Run the buffered calls while connected.
            Log.log(ApplicationData.queuedTasksOf(controller).size() + " buffered apiCalls", 1);
            Object tmpCall;
            // Stops as soon as the connection drops, leaving the remaining calls queued. Each call
            // is taken from the head and removed only after it has run. Entries that are not
            // Runnable are dropped without being run.
            while (ApplicationData.connectorOf(controller).isConnected() && !ApplicationData.queuedTasksOf(controller).isEmpty()) {
                if (!ApplicationData.queuedTasksOf(controller).isEmpty()) {
                    // Retrieve the first call from the buffer 
                    tmpCall = ApplicationData.queuedTasksOf(controller).firstElement();

                    // Run the call
                    if (tmpCall != null && tmpCall instanceof Runnable) {
                        Runnable action = (Runnable)tmpCall;
                        Log.log("Running buffered apiCall", 1);
                        action.run();
                    }

                    // Remove the buffered apiCall from the buffer.
                    ApplicationData.queuedTasksOf(controller).removeElement(tmpCall);
                }
            }

            // Only refresh our events if the connection is completed
            if (ApplicationData.connectorOf(controller).isConnected()) {
                Log.log("Buffered calls executed, updating...", 1);
                // Update the events
                controller.update();
            }

            ApplicationData.resetReconnecting(controller, false);
        }
    }
}
