package rashi.face.beauty.makeup.camera.onetapmakeover;

import com.pf.common.utility.ClickThrottler;

import io.reactivex.disposables.Disposable;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;

/**
 * An activity (or its Support) as the screens' parts see it: busy sessions, subscriptions kept
 * until it is destroyed, work held while it is paused, and the moments it is shown.
 */
public interface ActivityLifecycleHost extends SessionProvider, DisposableRegistry, ActivityStream {
    /** Runs the work now when the activity is active, else holds it for the next resume. */
    boolean postIfActive(Runnable runnable);

    ClickThrottler getThrottle();

    void removeDisposable(Disposable disposable);
}
