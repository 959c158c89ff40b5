package com.pf.common.cache;

import com.pf.common.utility.Exceptions;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Lazily loads a value and caches it, by default through a weak reference, so it may get cleared at any time.
 * This class is not thread safe. Developers must provide sync themselves.
 */
public abstract class WeakLazyValue<T> {

    /**
     * Returns the value, loading it if it's not cached or has been cleared.
     * A failure while loading is rethrown as an unchecked exception.
     *
     * @return The value. May be {@code null}. Callers must check before use.
     */
    public final T get() {
        // reference stays null until a non-null value loads. A null result is never cached, so
        // load() runs again on every call.
        if (reference != null) {
            // Cheap init. See if already initialized and return the value.
            T cached = reference.get();
            if (cached != null) {
                return cached;
            }
        }

        try {
            T instance = load();
            if (instance != null) {
                reference = createReference(instance);
            }

            return instance;

        } catch (Throwable t) {
            // Checked exceptions from load() are rethrown unchecked. On failure the previous
            // reference is left as it was.
            throw Exceptions.propagate(t);
        }
    }

    /**
     * Subclasses may return another Reference type to keep the value longer than a weak one does.
     */
    protected Reference<T> createReference(T instance) {
        return new WeakReference<T>(instance);
    }

    /**
     * Called to lazily load the value when it's not cached.
     * @return The value. May be {@code null}.
     */
    protected abstract T load() throws Throwable;

    private Reference<T> reference;  // Set only once a non-null value has been loaded.
}
