package com.sonyericsson.o2calendar;

import java.util.Vector;

/**
 * Receives the outcome of a request: response text on success, errors on failure.
 */
interface ResponseHandler {
    public abstract void handleSuccess(final String response);
    public abstract void handleFailure(final Vector errors);
}
