/*
 * Fetches the co-branding logo named by the brand setting and stores its local path in the
 * quick-launch preferences, so a stored path suppresses further downloads. countLogoDownloads
 * tests the exact negation of the download condition. It therefore reports 1 exactly when
 * downloadCoBrandingLogo would start a load, and 0 otherwise.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.BrandImageLoader;

final class CoBrandingLogoDownloader {
     /**
      * Downloads the co-branding logo only when the setting has a logo URL and no logo path is
      * stored yet. Otherwise it returns Completable.complete().
      */
     static CompletableSource downloadCoBrandingLogo(final ConsultationModeUnit.DownloadCallback callback) {
        // Logged on every call, including calls that download nothing.
        ConsultationModeUnit.logTestMessage("Test_Log","start download co branding logo");
        final String logoUrl = ConsultationModeUnit.getBrandSetting().getCoBrandingLogoUrl();
        // A download needs both a URL and no stored path, so a logo that is already stored is kept
        // and not refreshed.
        if (!TextUtils.isEmpty(logoUrl) && TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getCoBrandingLogoPath())) {
            return BrandImageLoader.loadLogo(logoUrl)
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ConsultationModeUnit.logTestError("Test_Log","download co branding logo failed",throwable);
                        }
                    })
                    .doOnSuccess(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            // The callback runs before the path is persisted. A throw from either
                            // step is turned into an error of the returned completable.
                            callback.onComplete();
                            QuickLaunchPreferenceHelper.QuickLaunchState.storeCoBrandingLogoPath(s);
                        }
                    })
                    .ignoreElement()
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            ConsultationModeUnit.logTestMessage("Test_Log","download co branding logo finish");
                        }
                    });

        }

        // Reached when the URL is empty or a logo path is already stored; nothing is loaded and
        // the caller gets an immediate completion.
        ConsultationModeUnit.logTestMessage("Test_Log","download co branding logo error");
        return Completable.complete();
    }
     static Single<Integer> countLogoDownloads() {
        // By De Morgan this is the negation of the download test: an empty URL or an existing
        // stored path gives 0.
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getCoBrandingLogoUrl()) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getCoBrandingLogoPath())) {
            ConsultationModeUnit.logTestMessage("Test_Log","return co branding logo download count 0");
            return Single.just(0);
        }

        ConsultationModeUnit.logTestMessage("Test_Log","return co branding logo download count 1");
        return Single.just(1);
    }
}
