package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.AsyncTask;

import com.pf.common.utility.Log;

import io.reactivex.CompletableEmitter;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;

/**
 * Download listener for sample photos. Only finish and error are handled. Total, file and progress
 * callbacks do nothing.
 */
class LibraryPickerActivity$3$1 implements SampleImageHelper.SampleDownloadListener {
    final LibraryPickerActivity$3 outer;
    final CompletableEmitter emitter;


    LibraryPickerActivity$3$1(LibraryPickerActivity$3 outer, CompletableEmitter emitter) {
        this.outer = outer;
        this.emitter = emitter;
    }

    @Override
    public void onFinished() {
        final CompletableEmitter completion = this.emitter;
        // Loading reads the photo database, so it runs on the AsyncTask pool rather than in this
        // callback.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                this.outer.loadSamplePhoto();
                completion.onComplete();
        });
    }


    @Override
    public void onTotal(int total) {
    }

    @Override
    public void onError(String message) {
        // Only logs. The emitter is not called on this path.
        Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
    }

    @Override
    public void onFileDone() {
    }

    @Override
    public void onProgress(int progress) {
    }

}
