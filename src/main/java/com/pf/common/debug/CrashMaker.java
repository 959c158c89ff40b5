/*
 * Crashes the app on request: JAVA throws a RuntimeException, and C calls the native make routine
 * once NativeEngine.ensureLoaded has run during class initialization.
 */
package com.pf.common.debug;

import com.pf.common.NativeEngine;

public enum CrashMaker {
    JAVA{
        @Override
        public void crash() {
            throw new RuntimeException("java crash test");
        }
    },
    C{
        @Override
        public void crash() {
            CrashMaker.crashNative();
        }
    };

    static {
        NativeEngine.ensureLoaded();
    }

    static void crashNative(){
        make();
    }

    private static native void make();

    public abstract void crash();
}
