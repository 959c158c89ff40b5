package com.pf.common.debug;

/**
 * Logged with a message to show where it was called from; it is not thrown.
 */
public class NotAnError extends Throwable {

    public NotAnError() {
        super("Not an error");
    }

    public NotAnError(String message) {
        super(message);
    }
}
