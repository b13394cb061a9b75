package com.sonyericsson.o2calendar;

import java.util.Vector;

final class LoginHandler implements ResponseHandler {
    private final ApplicationData controller;

    private LoginHandler(final ApplicationData controller, byte ignored) {
        this.controller = controller;
    }

    public final void handleSuccess(String response) {
        Log.log("LoginHandler.handleSuccess()", 0);
        Log.log("Login Succeeded", 2);
        RecordDatabase database;
        // Saved state is read and saved back only if the record store named after the user opens.
        if ((database = new RecordDatabase()).open(ApplicationData.connectorOf(controller).getUserName())) {
            controller.readState(database);
            database.save();
        } else {
            Log.log("Couldn't load RMS", 1);
        }

        // The home state is entered before the state is saved and the data marked loaded.
        ApplicationData.resetSigningIn(controller, false);
        controller.setState(ApplicationData.homeStateOf(controller));
        controller.logout(false);
        ApplicationData.markLoaded(controller, true);
    }

    public final void handleFailure(Vector responses) {
        Log.log("LoginHandler.handleFailure()", 0);
        // The session drops its credentials before the failure message is shown.
        ApplicationData.connectorOf(controller).logout();
        controller.setMessage(Language.getInstance().labels[80]);
        // Both states are set in this order, so 16 is the one left current.
        controller.setState(12);
        controller.setState(16);
        Log.log("Login Failed", 2);
    }

    LoginHandler(final ApplicationData controller) {
        this(controller, (byte)0);
    }
}
