/*
 * Applies a look picked in the consultation list to the photo open in the edit view. The look id
 * is first stored in AiBaImageCache, and the id it returns is used to load the look item on an IO
 * thread while a default session stays open. After that, a chain of futures prefetches the look's
 * effect resources and prepares its original settings. It then applies the look through Stylist,
 * but only if that look is still the adapter's first selected item. A successful result is passed
 * to EditViewActivity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.pf.common.futures.ChainableFuture
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LookApplyHelper
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity

/**
 * Adapter for the consultation try-look list in the edit view; it adds applyLookToPhoto, which applies a
 * chosen look to the photo being edited.
 */
internal class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>): AiBaTryLookAdapter(activity, items) {

    /**
     * This cast throws ClassCastException if the adapter was built with an activity that is not an
     * EditViewActivity; it is only read in onSuccess.
     */
    val editActivity: EditViewActivity
        get() {
            return activity as EditViewActivity
        }

    fun applyLookToPhoto(activity: Activity, lookId: String) {
        // The id returned here, not the lookId passed in, is used to fetch the look item, while
        // lookId is still used for the selection check and the task name.
        val downloadedLookId = AiBaImageCache.setCurrentLookId(lookId)
        Log.d(TAG, "apply look with downloadedLookId: $downloadedLookId")
        // For other activity types the id has already been cached, but nothing is loaded or
        // applied.
        if (activity !is BaseFragmentActivity) {
            return
        }
        // The session is closed in doFinally, which runs after success, error or disposal of the
        // Single, so it does not stay open once loading ends.
        val support = activity.openDefaultSession()
        // Registering the subscription with the activity lets the activity dispose it; disposal
        // stops only the load, not the futures chain already started in the success handler.
        activity.addDisposable(
                Single.wrap(PanelDataCenter.getLookItemAsync(downloadedLookId))
                        .subscribeOn(Schedulers.io())
                        .doFinally(support::close)
                        .subscribe({ lookItemResult ->
                            ChainableFuture
                                    .wrap(
                                            DownloadMakeupHelper.prefetchEffectResources(
                                                    lookItemResult
                                            )
                                    )
                                    .transformAsync { input -> LookApplyHelper.prepareOriginalLookSettingAsync(input?.guid) }
                                    .transformAsync { input: MakeupState? ->
                                        // Only apply when the look is still the selected one
                                        if (firstSelectedItem.lookId == lookId) {
                                            // Skin defaults are layered onto the prepared state
                                            // before it is handed to Stylist.
                                            val newMakeupState: MakeupState =
                                                    LookApplyHelper.applySkinDefaults(input)
                                            // The task is named with the caller's lookId, so the
                                            // result passed to onLookApplied carries the id the
                                            // user selected.
                                            val builder = BeautifierTaskInfo.builder().withLook()
                                                    .withName(lookId)
                                                    .withDefaults()
                                                    .build()
                                            val style = Stylist.StylistApply.ApplyBuilder(newMakeupState, builder).build()
                                            return@transformAsync Stylist.getInstance().apply(style)
                                        } else {
                                            // A cancelled future makes Guava's callback call
                                            // onFailure with a CancellationException, so a stale
                                            // selection is only logged and never reaches
                                            // onLookApplied.
                                            return@transformAsync Futures.immediateCancelledFuture<BeautifierTaskInfo>()
                                        }
                                    }
                                    .addCallback(object : FutureCallback<BeautifierTaskInfo?> {
                                        override fun onSuccess(result: BeautifierTaskInfo?) {
                                            // A null task info is ignored, and neither the cache
                                            // nor the activity is updated.
                                            if (result == null) {
                                                return
                                            }
                                            // The id is cached again after success, so
                                            // AiBaImageCache.getCurrentLookId names the look last
                                            // set, which the fragment uses to restore the
                                            // selection on a network error.
                                            AiBaImageCache.setCurrentLookId(lookId)
                                            editActivity.onLookApplied(result)
                                        }

                                        override fun onFailure(t: Throwable) {
                                            // Failures, including the cancellation above, are only
                                            // logged; the photo and the selection stay as they
                                            // were.
                                            Log.e(TAG, "apply look failed", t)
                                        }
                                    })
                        }, LogErrorConsumer.INSTANCE)
        )
    }

    companion object {
        private const val TAG = "AiBaTryLookEditAdapter"
    }
}
