/*
 * Fetches the brand watermark from the brand setting's URL and stores the local path in the
 * quick-launch preferences. A fetch runs only while no watermark path is stored and the setting
 * has a URL. createWatermarkCount applies the same test, so its count of 1 or 0 matches whether
 * downloadWatermark does any work. Once a path is stored, later calls skip the download.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.BrandImageLoader;

final class BrandWatermarkDownloader {
     /**
      * Downloads the brand watermark only when no watermark path is stored yet and the setting
      * provides a URL. Otherwise it logs and returns Completable.complete() without any network call.
      */
     static CompletableSource downloadWatermark(final ConsultationModeUnit.DownloadCallback callback) {

        // The trace section is closed once on either path: in doFinally when a load runs, or just
        // before the immediate completion when the load is skipped.
        final DebugTrace.TraceSection traceSection = DebugTrace.start("ConsultationBrandWatermarkUnit","downloadBrandWatermark");

        if (TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getWatermarkPath()) && !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())) {
            ConsultationModeUnit.logTestMessage("Test_Log","start download watermark");
            return BrandImageLoader.loadWatermark(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ConsultationModeUnit.logTestError("Test_Log","download watermark failed",throwable);
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            ConsultationModeUnit.logTestMessage("Test_Log","download watermark finish");
                            traceSection.close();
                        }
                    })
                    .doOnSuccess(new Consumer<String>() {
                        @Override
                        public void accept(String path) throws Exception {
                            // The callback is notified before the path is stored. An exception
                            // thrown by either step becomes an error of the returned completable.
                            callback.onComplete();
                            QuickLaunchPreferenceHelper.QuickLaunchState.storeWatermarkPath(path);
                        }
                    })
                    .ignoreElement();

        }
        // Reached when a path is already stored or the URL is empty; the caller gets an immediate
        // completion.
        ConsultationModeUnit.logTestMessage("Test_Log","no watermark");
        traceSection.close();
        return Completable.complete();
    }
     static Single<Integer> createWatermarkCount() {

        // This is the same condition downloadWatermark uses. For example, an empty stored path
        // with a non-empty URL gives 1, and any stored path gives 0.
        if (TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getWatermarkPath()) && !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())) {
            ConsultationModeUnit.logTestMessage("Test_Log","Has watermark create watermark count single with value 1");
            return Single.just(1);
        }

        ConsultationModeUnit.logTestMessage("Test_Log","No watermark create watermark count single with value 0");
        return Single.just(0);
    }
}
