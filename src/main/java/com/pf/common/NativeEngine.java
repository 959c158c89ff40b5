package com.pf.common;

public final class NativeEngine {

    /**
     * Tells whether the native libraries are loaded.
     */
    public static boolean isLoaded() {
        return NativeEngineHolder.INSTANCE.loaded;
    }

    /**
     * Checks whether the native libraries are loaded.
     * @throws UnsatisfiedLinkError If the native libraries are not loaded.
     */
    public static void ensureLoaded() {
        if (!isLoaded()) {
            throw new UnsatisfiedLinkError("Could not load the native engine libraries.");
        }
    }


    /**
     * Holder class to perform lazy loading.
     */
    private static class NativeEngineHolder {
        /**
         * The holder class is initialized only on first access to INSTANCE, so the libraries load
         * on the first isLoaded() call, and the JVM runs that initialization once even under
         * concurrent calls.
         */
        private static final NativeEngine INSTANCE = new NativeEngine();  // Thread safe.
    }

    
    /**
     * Loads the configured native libraries, then the engine library.
     */
    private NativeEngine() {
        // PfCommon.init must have run first, since it sets this list and the context used for
        // loading. Failures here are only logged, so loaded reflects the engine library alone.
        for (String lib: NativeLibraries.getLibraries()) {
            NativeLibraries.tryLoadLibrary(lib);
        }
        loaded = NativeLibraries.tryLoadLibrary("perfect");
    }

    private final boolean loaded;
}
