/*
 * Callback for forwarding log messages at four levels, each with a tag and message text.
 */
package com.torletro.beautycircle.utility.doserver;

public interface PairEventListener {
    void logInfo(String tag, String msg);
    void logWarning(String tag, String msg);
    void logError(String tag, String msg);
    void logDebug(String tag, String msg);
}
