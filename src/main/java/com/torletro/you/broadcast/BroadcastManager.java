/*
 * Keeps one shared BroadcastMessageManager alive and passes its broadcast and group-change events
 * on to registered listeners. initManager creates the inner manager only when none exists, and
 * attaching the inner manager's listener starts a sync straight away. When the inner manager
 * reports a broadcast change, the reference is cleared before listeners are told. isInitialized
 * then turns false, and the next initManager starts a fresh sync.
 */
package com.torletro.you.broadcast;

import com.torletro.you.database.Group;

import java.util.ArrayList;
import java.util.List;

public class BroadcastManager {
    public interface Listener {
        void onBroadcastChanged();
        void onGroupChanged(Group group);
    }

    /**
     * The holder class defers creating the instance until getInstance first runs; JVM class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final BroadcastManager INSTANCE = new BroadcastManager();
    }

    public static BroadcastManager getInstance() {
        return BroadcastManager.InstanceHolder.INSTANCE;
    }

    public List<Listener> listeners = new ArrayList<>();
    private BroadcastMessageManager manager;

    public BroadcastManager() {
    }

    /**
     * setListener calls start on the new manager, so the sync begins while this lock is still
     * held.
     */
    public void initManager() {
        synchronized (this) {
            if (manager == null) {
                manager = new BroadcastMessageManager();
                manager.setListener(new BroadcastMessageManager.Listener() {
                    @Override
                    public void onBroadcastChanged() {
                        synchronized (BroadcastManager.this) {
                            manager = null;
                        }
                        notifyBroadcastChanged();
                    }

                    @Override
                    public void onGroupChanged(Group group) {
                        notifyGroupChanged(group);
                    }
                });
            }
        }
    }

    public boolean isInitialized() {
        synchronized (this) {
            return manager != null;
        }
    }

    /**
     * Registering the same listener twice adds it only once.
     */
    public void addListener(BroadcastManager.Listener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(BroadcastManager.Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates a copy, so a listener may add or remove listeners during its callback; callbacks
     * run while this object's lock is held.
     */
    public synchronized void notifyBroadcastChanged() {
        for (Listener listener:new ArrayList<>(listeners)) {
            listener.onBroadcastChanged();
        }
    }

    public synchronized void notifyGroupChanged(Group group) {
        for (Listener listener:new ArrayList<>(listeners)) {
            listener.onGroupChanged(group);
        }
    }
}
