package com.torletro.beautycircle.utility;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide change events. A screen adds a listener while it shows and removes it when it goes;
 * whoever changes the data notifies the matching event, with a Bundle that describes the change
 * (or null).
 */
public final class RefreshManager {
    public interface RefreshListener {
        void onEvent(Bundle data);
    }

    public enum CloudAlbumEventType {
        Delete
    }

    /** One kind of change and the listeners waiting for it. */
    public static final class Refresher {
        private final List<RefreshListener> listeners = new ArrayList<>();

        public synchronized void addListener(RefreshListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public synchronized void removeListener(RefreshListener listener) {
            listeners.remove(listener);
        }

        /** Calls each listener on this thread, in the order they were added. */
        public void notifyListeners(Bundle data) {
            List<RefreshListener> copy;
            synchronized (this) {
                copy = new ArrayList<>(listeners);
            }
            for (RefreshListener listener : copy) {
                listener.onEvent(data);
            }
        }
    }

    /** A post was created, edited or deleted. */
    public static final Refresher postEvent = new Refresher();
    /** A look was liked or changed. */
    public static final Refresher lookEvent = new Refresher();
    /** A post was liked or unliked. */
    public static final Refresher postLikeChanged = new Refresher();
    /** The user followed or unfollowed someone: "followFlag" (boolean) and "userId" (long). */
    public static final Refresher followChange = new Refresher();
    /** A circle was created or changed. */
    public static final Refresher circleRefresher = new Refresher();
    /** The cloud album changed: "CloudAlbumEventType" names a CloudAlbumEventType. */
    public static final Refresher albumEvent = new Refresher();
    public static final Refresher notificationEvent = new Refresher();
    /** The user's points changed. */
    public static final Refresher pointEvent = new Refresher();
    /** The user's coupons changed. */
    public static final Refresher chatEvent = new Refresher();

    private RefreshManager() {
    }
}
