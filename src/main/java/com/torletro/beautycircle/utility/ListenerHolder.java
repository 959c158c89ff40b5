package com.torletro.beautycircle.utility;

/**
 * Holds one listener in a static field. Each set replaces the previous one, and null clears it.
 */
public class ListenerHolder {

    private static CallbackListener listener = null;

    public static void setListener(CallbackListener l) {
        listener = l;
    }

    /** Answers the holder's question when called (IAPInfo's region restriction). */
    public interface CallbackListener {
        boolean check();
    }
}
