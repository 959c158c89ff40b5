/*
 * Wraps the callback-based banner refresh of LauncherBannerRequest in RxJava types for download,
 * delete and count. downloadBanners starts the refresh when it is called, not when the result is
 * subscribed. It bridges the request's callback into a serialized PublishSubject: onStart reports
 * progress to the listener, onSuccess completes the subject and onError fails it. Both
 * downloadBanners and deleteBanners return an error Completable when the brand setting has an
 * empty brand id, and in that case start no request.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

public final class ConsultationBannerUnit {
    public static Completable downloadBanners(ConsultationModeUnit.DownloadCallback callback) {
        ConsultationModeUnit.logTestMessage("Test_Log", "start download banner");
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandId())) {
            ConsultationModeUnit.logTestMessage("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }
        // Serialized so that terminal events from the request callback reach the subscriber one at
        // a time. A PublishSubject does not replay, so the returned Completable must be subscribed
        // before the request ends to observe its outcome.
        final Subject<Integer> subject = PublishSubject.<Integer>create().toSerialized();
        LauncherBannerRequest.refreshBanners(null, new BannerRequestCallback(subject, callback), LauncherBannerRequest.CacheUpdateListener.NO_OP);
        // On success the listener's onProgress runs a second time here, after the first call from
        // onStart, so one successful download reports progress twice. doFinally logs the finish
        // after completion, error or disposal.
        return Completable.fromObservable(subject).doOnComplete(callback::onProgress)
                .doOnError((Consumer<Throwable>) error -> {
                    logBannerDownloadFailure(error);
                })
                .doFinally(() -> logBannerDownloadFinish());
    }

    private static void logBannerDownloadFailure(Throwable thw) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "download banner failed", thw);
    }

    private static void logBannerDownloadFinish() throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "download banner finish");
    }

    public static Completable deleteBanners() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandId())) {
            return Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.clearLiveBanner();
            }
        });
    }

    static Single<Integer> countBanners() {
        return LauncherBannerRequest.getDownloadCount().subscribeOn(Schedulers.io());
    }

    /**
     * Adapts the request's three callbacks. Start goes to the listener only; success and error end
     * the subject that backs the Completable returned by downloadBanners.
     */
    private static final class BannerRequestCallback implements LauncherBannerRequest.BannerCallback {
        private final Subject<Integer> subject;
        private final ConsultationModeUnit.DownloadCallback listener;

        private BannerRequestCallback(Subject<Integer> subject, ConsultationModeUnit.DownloadCallback listener) {
            this.subject = Objects.requireNonNull(subject);
            this.listener = Objects.requireNonNull(listener);
        }

        @Override
        public void onError(Throwable cause) {
            subject.onError(cause);
        }

        @Override
        public void onStart() {
            listener.onProgress();
        }

        @Override
        public void onSuccess() {
            subject.onComplete();
        }
    }
}
