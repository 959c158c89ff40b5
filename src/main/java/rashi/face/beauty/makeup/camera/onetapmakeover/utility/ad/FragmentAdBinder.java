/*
 * Binds an ad to a fragment's lifecycle. create picks a do-nothing binder when ads are disabled,
 * otherwise an ActiveAdBinder wrapping one AdController, a timer shared across all active binders
 * that runs the refresh task, and a subject replaying the latest load result. The expected order
 * is requestResult before bindView, then onShow and onHide as visibility changes, and release
 * last; after release the controller is null and bindView, onShow and the refresh task return
 * early.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.PausableTimer;
import com.pf.common.utility.HangupFilters;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public abstract class FragmentAdBinder {
    public abstract void bindView(View view);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void release();

    public abstract Observable<Boolean> requestResult();

    public static FragmentAdBinder create(Fragment fragment) {
        if (!AdController.isAdsEnabled()) {
            return new NoOpAdBinder();
        }
        return new ActiveAdBinder(fragment);
    }

    private static class ActiveAdBinder extends FragmentAdBinder {
        /**
         * Static, so all active binders share it; each constructor and each release calls
         * setCallback on this one timer.
         */
        private static final PausableTimer throttle = new PausableTimer(30000L);
        private final Fragment fragment;
        private AdController adController = new AdController();
        private boolean visible;
        private boolean pendingShow;
        private boolean adLoaded;
        private boolean refreshPending;
        /**
         * Keeps only the latest value, so a late subscriber receives just the most recent result.
         */
        private final ReplaySubject<Boolean> resultSubject = ReplaySubject.createWithSize(1);

        private final AdListener2 adListener = new AdListener2() {
        };

        private final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // The timer may still fire after release has nulled the controller.
                if (adController == null) {
                    return;
                }

                if (!HangupFilters.forFragment(fragment).pass()) {
                    return;
                }

                adController.refresh();
            }
        };

        public ActiveAdBinder(Fragment fragment) {
            this.fragment = fragment;
            throttle.setCallback(refreshTask);
        }

        @Override
        public Observable<Boolean> requestResult() {
            adController.initialize(null, adListener, AdParams.getInterstitialParams(), false);
            adController.requestAd(adListener);

            com.pfAD.NativeAd nativeAd = adController.getNativeAd();
            // A loaded native ad sets adLoaded but emits nothing; otherwise false is emitted only
            // if AdController.isLoaded is false. With getNativeAd returning null and isLoaded
            // returning false, each call pushes false.
            if (nativeAd != null && nativeAd.isLoaded()) {
                adLoaded = true;
            } else if (!AdController.isLoaded()) {
                resultSubject.onNext(false);
            }
            return resultSubject;
        }

        @Override
        public void bindView(View view) {
            ViewGroup adHolder = (ViewGroup) view.findViewById(R.id.SimpleNativeAdContainer);
            if (!AdController.isAdsEnabled() || adController == null) {
                return;
            }
            adController.renderInto(adHolder, view, 0);
            // adLoaded is set only by requestResult, so calling that first is what lets bindView
            // show the ad.
            if (adLoaded) {
                adController.show(adListener);
            }
        }

        @Override
        public void onShow() {
            logEvent("Launcher Show");
            visible = true;

            if (adController == null) {
                return;
            }

            // A pending refresh wins: the flag is cleared, the throttle stopped and the refresh
            // run at once; a pending show resumes the throttle; otherwise the ad is shown
            // directly.
            if (refreshPending) {
                refreshPending = false;
                throttle.stop();
                refreshTask.run();
            } else if (pendingShow) {
                tryShowAd();
            } else {
                adController.show(adListener);
            }
        }

        @Override
        public void onHide() {
            visible = false;
            logEvent("Launcher Hide");
            // Pausing keeps the refresh from firing while hidden; tryShowAd resumes it.
            throttle.pause();
        }

        @Override
        public void release() {
            if (adController != null) {
                adController.release(null);
                adController = null;
            }
            throttle.setCallback(null);
        }

        private static void logEvent(String event) {
        }

        private void tryShowAd() {
            if (visible && pendingShow) {
                throttle.resume();
            }
        }
    }

    private static class NoOpAdBinder extends FragmentAdBinder {
        @Override
        public void bindView(View view) {
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void release() {
        }

        @Override
        public Observable<Boolean> requestResult() {
            // Returns null rather than an observable, so callers must check before subscribing.
            return null;
        }
    }
}
