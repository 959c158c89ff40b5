/*
 * Keeps an identity-based set of listener objects for each event class and runs a callback over
 * each one on an executor, CallingThread.MAIN by default. Every change to the map happens under a
 * lock on the map. Notification copies the set under that lock, so the callbacks run outside the
 * lock and are unaffected by listeners added or removed meanwhile.
 */
package com.pf.common.utility;

import com.pf.common.concurrent.CallingThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class EventBus {

    /**
     * Marker type for registered listeners.
     */
    public interface Event {

    }

    public interface EventListener<T extends Event> {
        void onEvent(T event);
    }

    /**
     * Class keys compare by identity. Each set also uses identity, so two equal but distinct
     * listeners are both kept, and adding the same object twice has no effect.
     */
    private final Map<Class<? extends Event>, Set<? extends Event>> listeners = new IdentityHashMap<>();

    public <T extends Event> void addListener(Class<T> clazz, T listener) {
        synchronized (listeners) {
            getOrCreateSet(clazz).add(listener);
        }
    }

    public <T extends Event> void removeListener(Class<T> clazz, T listener) {
        synchronized (listeners) {
            Set<T> listeners = listenersOf(clazz);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    public void clear() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public <T extends Event> void notifyListeners(Class<T> clazz, final EventListener<T> listener) {
        notifyListeners(clazz, listener, CallingThread.MAIN);
    }

    public <T extends Event> void notifyListeners(Class<T> clazz, final EventListener<T> listener, Executor executor) {
        // Because the set is copied first, a listener added or removed after this call does not
        // change this delivery.
        final Iterable<T> snapshot = snapshot(clazz);
        // When no set exists for the class, nothing is posted; an empty set still posts a task
        // that does nothing.
        if (snapshot != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (T conn : snapshot) {
                        listener.onEvent(conn);
                    }
                }
            });
        }
    }

    private <T extends Event> Iterable<T> snapshot(Class<T> clazz) {
        synchronized (listeners) {
            Set<T> listeners = listenersOf(clazz);
            if (listeners == null) {
                return null;
            }
            return new ArrayList<>(listeners);
        }
    }

    private <T extends Event> Set<T> listenersOf(Class<T> clazz) {
        // The unchecked cast holds because getOrCreateSet only stores, under each class key, a set
        // created for that class.
        return (Set<T>) listeners.get(clazz);
    }

    /**
     * Callers must hold the lock on listeners.
     */
    private <T extends Event> Set<T> getOrCreateSet(Class<T> clazz) {
        Set<T> set = listenersOf(clazz);
        if (set == null) {
            set = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
            listeners.put(clazz, set);
        }
        return set;
    }
}
