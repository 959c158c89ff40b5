package com.pf.common.base;

import java.nio.charset.Charset;

/**
 * The charset the app reads and writes text in.
 */
public final class AppCharsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private AppCharsets() {
    }
}
