/*
 * Configures a controller's camera parameters and marks them ready. It then subscribes to wait
 * until the camera is ready and either the view is laid out or five seconds pass. The first zipped
 * result makes SetupResultConsumer post PostSetupRunnable, which applies makeup defaults. When the
 * stream ends, CloseAfterSetupAction sets focus and closes the waiting indicator.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit
import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.EventPreferenceHolder

class SetupCameraRunnable(val ctrl: AiBaCameraCtrl, val first: Int, val second: Int) : Runnable {

    override fun run() {
        try {
            AiBaCameraCtrl.setupCameraParameters(ctrl, first, second)
            AiBaCameraCtrl.setCameraParametersReady(ctrl, true)

            subscribeCameraReady()
            toggleFocusFlags()
            AiBaCameraCtrl.getSetupListener(ctrl).onSetupFinished()
        } catch (e: Exception) {
            // An exception at any step is only logged, and every step after it is skipped.
            Log.e("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    private fun subscribeCameraReady() {

        // take(1) ends the stream after the first pair, so defaults are applied at most once, and
        // errors go to an empty consumer.
        val disposable: Disposable = Observable.zip(AiBaCameraCtrl.getOnCameraReady(ctrl), createReadyObservable(), FirstValueCombiner())
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(CloseAfterSetupAction(this))
            .subscribe(SetupResultConsumer(this), Functions.emptyConsumer())

        AiBaCameraCtrl.setCameraReadyDisposable(ctrl, disposable)
    }

    internal fun applyCameraDefaults() {
        AiBaCameraCtrl.getMakeupCtrl(ctrl).setDetectionFlags(true, true, true, true)
        AiBaCameraCtrl.getMakeupCtrl(ctrl).setIntensity(50)

        // If the key is absent, this counts as a first entry: skin-care mode is then enabled only
        // when the A/B intro check returns false, and is always enabled otherwise.
        if (EventPreferenceHolder.getEventPreferences().getBoolean("FIRST_ENTER_SKIN_CARE", true)) {
            if (!ABTestController.syncSkinCareIntro()) {
                AiBaCameraCtrl.getMakeupCtrl(ctrl).setSkinCareMode(true)
            }
        } else {
            AiBaCameraCtrl.getMakeupCtrl(ctrl).setSkinCareMode(true)
        }
    }

    private fun createReadyObservable(): ObservableSource<Any> {
        // Whichever of the 5-second timer and the laid-out signal emits first wins, and the other
        // is dropped.
        return Observable.ambArray<Any>(Observable.timer(5L, TimeUnit.SECONDS), AiBaCameraCtrl.getOnCameraViewLaidOut(ctrl))
    }

    private fun toggleFocusFlags() {
        AiBaCameraCtrl.setFocusFlag(ctrl, true)
        AiBaCameraCtrl.setFocusFlag(ctrl, false)
    }
}
