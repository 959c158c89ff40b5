/*
 * Contract for a push client: start it and report whether it is supported.
 */
package com.pf.common.push;

import android.content.Context;

public interface PushProvider {
    void start(Context context);

    boolean isSupported(boolean amazon);

    /**
     * Enum constants implement this through Enum.name without writing any code.
     */
    String name();
}
