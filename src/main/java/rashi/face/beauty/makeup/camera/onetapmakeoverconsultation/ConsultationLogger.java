/*
 * Static logging facade backed by one PairEventListener chosen at class load: a real logger when
 * QuickLaunchState logging is enabled, otherwise Logger.NO_OP. refreshLogger can later replace
 * NO_OP with a real logger. logInfo and logInfoWithError write at warning level, and both error
 * variants append the throwable's stack trace to the message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import com.torletro.beautycircle.utility.doserver.Logger;
import com.torletro.beautycircle.utility.doserver.PairEventListener;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class ConsultationLogger {
    /**
     * Replaced only by refreshLogger, and only while it is NO_OP; nothing sets it back to NO_OP.
     */
    private static PairEventListener logger = createLogger();

    private static PairEventListener createLogger() {
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isLogEnabled()) {
            return Logger.create(PfCommon.getContext(), 2);
        }
        return Logger.NO_OP;
    }

    public static void logInfo(String tag, String message) {
        logger.logWarning(tag, message);
    }

    // Log error with info message.
    public static void logInfoWithError(String tag, String message, Throwable t) {
        logger.logWarning(tag, message + '\n' + Log.stackTraceOf(t));
    }

    // Log error with info message.
    public static void logError(String tag, String message, Throwable t) {
        logger.logError(tag, message + '\n' + Log.stackTraceOf(t));
    }

    public static void refreshLogger() {
        // Compared by identity, so a logger that is already real is kept and repeated calls create
        // no new logger.
        if (logger == Logger.NO_OP) {
            logger = Logger.create(PfCommon.getContext(), 2);
        }
    }

}
