package com.pf.common.utility;

/**
 * App events for advertising attribution. No attribution service is linked into this build, so
 * each event is written to the log under the tag "FacebookEventLogger".
 */
public final class FacebookEventLogger {

    private static final FacebookEventLogger INSTANCE = new FacebookEventLogger();

    private FacebookEventLogger() {
    }

    public static FacebookEventLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String eventName) {
        Log.i("FacebookEventLogger", "event " + eventName);
    }

    /**
     * A completed registration, by the way the user registered.
     */
    public void logCompleteRegistration(String registrationMethod) {
        Log.i("FacebookEventLogger", "complete registration " + registrationMethod);
    }
}
