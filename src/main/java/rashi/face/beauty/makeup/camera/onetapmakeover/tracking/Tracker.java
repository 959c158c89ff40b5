/*
 * Offers a tracking API whose methods accept their arguments but do nothing: openSession returns a
 * new empty event, and submit, flush, cancel and clear have no effect.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.tracking;

import android.net.Uri;

public final class Tracker {
    public static Tracker create() {
        return new Tracker();
    }

    private Tracker() {
    }

    public TrackingEvent openSession(final Uri baseUrl, final String pkgName, final String launcher) {
        return new TrackingEvent();
    }

    public static final class TrackingEvent {

    }

    public void submit(TrackingEvent event) {

    }

    public void flush() {

    }

    public void cancel(TrackingEvent event) {

    }

    public void clear() {

    }
}
