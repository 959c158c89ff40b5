/*
 * Base for events built with a null event name; a shared static target starts as "me" and
 * setTarget replaces it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

/**
 * Base event class.
 */
public class DefaultEventLog extends SessionInfo {
    private static String target = "me";

    public static void setTarget(String _target) {
        target = _target;
    }

    protected DefaultEventLog() {
        super(null);
    }

}
