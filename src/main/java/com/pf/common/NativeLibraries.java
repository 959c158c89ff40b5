package com.pf.common;

import com.getkeepsafe.relinker.ReLinker;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeLibraries {

    /**
     * Puts the specified libraries on the list of native libraries to be loaded.
     */
    static void setLibraries(List<String> list) {
        // Copied and made unmodifiable, so later changes to the caller's list don't change what
        // NativeEngine loads.
        List<String> temp = new ArrayList<String>(list);
        libraries = Collections.unmodifiableList(temp);
    }
    
    static List<String> getLibraries() {
        return libraries;
    }
    
    // Doesn't throw. Returns true if the specified library is loaded successfully. Otherwise returns false.
    public static boolean tryLoadLibrary(String lib) {
        try {
            Log.d("PfCommonsJni", "Load lib: " + lib);
            // Needs PfCommon.getContext(). An uninitialized PfCommon throws here, and that is
            // caught below and reported as false.
            ReLinker.loadLibrary(PfCommon.getContext(), lib);
            return true;
        } catch (Throwable e) {
            Log.e("PfCommonsJni", "Could not load lib: " + lib);
        }
        return false;
    }

    /**
     * Null until setLibraries runs from PfCommon.init.
     */
    private static List<String> libraries;
}
