package com.renvivel.utility;

import android.content.Context;

/** The context a handler may keep past a screen's end: the application's. */
public final class ContextUtils {
    private ContextUtils() {
    }

    public static Context from(Context context) {
        return context.getApplicationContext();
    }
}
