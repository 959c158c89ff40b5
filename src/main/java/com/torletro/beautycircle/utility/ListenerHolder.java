package com.torletro.beautycircle.utility;

/**
 * Holds one listener in a static field. Each set replaces the previous one, and null clears it.
 */
public class ListenerHolder {

    private static CallbackListener listener = null;

    public static void setListener(CallbackListener l) {
        listener = l;
    }

    public interface CallbackListener {
    }
}
