/*
 * Provides one process-wide preferences store named "BeautyCircle", created lazily through a
 * holder class the first time getInstance is called.
 */
package com.torletro.beautycircle;

import com.pf.common.utility.PreferencesWrapper;

public class BeautyCircleLogger extends PreferencesWrapper {

    private static class InstanceHolder {
        static final BeautyCircleLogger INSTANCE = new BeautyCircleLogger("BeautyCircle");
    }

    public static BeautyCircleLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BeautyCircleLogger(String name) {
        super(name);
    }
}
