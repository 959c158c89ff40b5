package rashi.face.beauty.makeup.camera.onetapmakeover.debug;

import com.pf.common.utility.Log;

/** Logs how much of the heap is in use, around the large image allocations. */
public final class MemoryDumper {
    private MemoryDumper() {
    }

    public static void dump() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.d("MemoryDumper", "heap used " + (used >> 20) + " MB of " + (runtime.maxMemory() >> 20) + " MB");
    }
}
