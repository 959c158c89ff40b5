/*
 * Writes debug messages to logcat and to a Logger-created listener, only when the static
 * loggingEnabled flag is true; it starts false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.torletro.beautycircle.utility.doserver.Logger;
import com.torletro.beautycircle.utility.doserver.PairEventListener;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

/**
 * Debug Logger
 */
public class DebugLogger {
    /**
     * Built when the class initialises, whether or not logging is ever enabled.
     */
    private static PairEventListener logger = createLogger();
    private static boolean loggingEnabled = false; //Set to True for logging

    private static PairEventListener createLogger() {
        return Logger.create(PfCommon.getContext(), 3);
    }

    public static void logDebug(String TAG, String message) {
        if (!loggingEnabled)
            return;

        Log.d(TAG, message);
        logger.logWarning(TAG, message);
    }
}
