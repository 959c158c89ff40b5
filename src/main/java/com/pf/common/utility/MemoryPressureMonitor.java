/*
 * Forwards system memory callbacks to a TrimListener held only weakly, so a monitor never keeps
 * its listener alive. The constructor registers a callbacks adapter on the PfCommon context; each
 * callback fetches the listener, and once it has been garbage-collected the adapter unregisters
 * itself. scaleForLevel is a separate helper for shrinking a cache size according to a trim level.
 */
package com.pf.common.utility;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import com.pf.common.PfCommon;

import java.lang.ref.WeakReference;

public final class MemoryPressureMonitor {
    public interface TrimListener {
        void onTrim(int level);
    }

    public interface Clearable extends TrimListener {
        void clear();
    }

    private final WeakReference<TrimListener> listener;

    private final CallbacksAdapter callbacks = new CallbacksAdapter();

    public MemoryPressureMonitor(TrimListener listener) {
        this.listener = new WeakReference<>(listener);
        // Registration happens in the constructor, so the adapter stays registered until
        // unregister is called or a callback finds the listener gone.
        PfCommon.getContext().registerComponentCallbacks(this.callbacks);
    }

    public void unregister() {
        PfCommon.getContext().unregisterComponentCallbacks(this.callbacks);
    }

    private TrimListener getListener() {
        final TrimListener l = this.listener.get();
        // Side effect: a collected listener unregisters the adapter, so later callbacks stop
        // arriving.
        if (l == null) {
            unregister();
        }
        return l;
    }

    private class CallbacksAdapter implements ComponentCallbacks, ComponentCallbacks2 {
        @Override
        public void onLowMemory() {
            final TrimListener l = getListener();
            if (l == null) return;
            // A Clearable is cleared on low memory; other listeners get onTrim(80) only before Ice
            // Cream Sandwich, since later releases deliver onTrimMemory.
            if (l instanceof Clearable) {
                ((Clearable) l).clear();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                l.onTrim(80);
            }
        }

        @Override
        public void onTrimMemory(int level) {
            final TrimListener l = getListener();
            if (l != null) {
                l.onTrim(level);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Called only for its side effect, letting a configuration change unregister a
            // collected listener.
            getListener();
        }
    }

    public static int scaleForLevel(int old, int level) {
        // Checks go from the highest level down because levels are ascending; for old = 100 the
        // results are -1, 25, 50, or 75 for any level below TRIM_MEMORY_UI_HIDDEN.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            return -1;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            return old / 4;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            return old / 2;
        }

        return old * 3 / 4;
    }
}
