package com.sonyericsson.o2calendar;

import java.util.Vector;

final class LoginHandler implements ResponseHandler {
    private final ApplicationData controller;

    private LoginHandler(final ApplicationData controller, byte ignored) {
        this.controller = controller;
    }

    public final void handleSuccess(String response) {
        Logger.log("LoginHandler.handleSuccess()", 0);
        Logger.log("Login Succeeded", 2);
        RecordDatabase database;
        // Saved state is read and saved back only if the record store named after editEvent opens.
        if ((database = new RecordDatabase()).open(controller.editEvent.getName())) {
            controller.readState(database);
            database.save();
        } else {
            Logger.log("Couldn't load RMS", 1);
        }

        // The previous state is restored before logging out and marking the session logged in.
        controller.setState(controller.previousState);
        controller.logout(false);
        controller.setLoggedIn(true);
    }

    public final void handleFailure(Vector responses) {
        Logger.log("LoginHandler.handleFailure()", 0);
        // editEvent is cleared before the failure message is shown.
        controller.editEvent.clear();
        controller.setMessage(Language.getInstance().labels[80]);
        // Both states are set in this order, so 16 is the one left current.
        controller.setState(12);
        controller.setState(16);
        Logger.log("Login Failed", 2);
    }

    LoginHandler(final ApplicationData controller) {
        this(controller, (byte)0);
    }
}
