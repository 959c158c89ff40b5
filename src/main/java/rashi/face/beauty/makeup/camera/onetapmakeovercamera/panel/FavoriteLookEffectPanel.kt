/*
 * Shows the camera's favorite looks and counts those favorites for analytics on every resume. The
 * fragment builds its panel once its activity exists and supplies a MakeupLookPanel adapter bound
 * to the shared camera. Each resume fetches the favorite look GUIDs from PanelDataCenter and
 * splits them into custom and non-custom looks inside flatMap. It then switches to the main thread
 * to log the counts and send a TAB_PAGE_SHOW YMKLiveCamEvent. Load errors only go to the log.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel

import android.os.Bundle
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter

class FavoriteLookEffectPanel : BasePanelFragment() {

    override fun isFavoritePanel(): Boolean = true

    /**
     * Each call returns a new adapter tied to this fragment and its camera.
     */
    override fun createLookAdapter(): LookAdapter<LookEffectItem.BaseLookItem> = MakeupLookPanel(this, camera)

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the counts and the analytics event are produced again each
        // time the panel comes back to the foreground.
        loadFavoriteCounts()
    }

    /**
     * Holds the three totals. favoriteTotal always equals pfLookTotal plus myLookTotal, since
     * every GUID lands in exactly one of the two buckets.
     */
    private class FavoriteCounts(val favoriteTotal: Int, val pfLookTotal: Int, val myLookTotal: Int)

    override fun updateVisibility(visible: Boolean) {
        /**
         * The visible argument is not passed on; the base class always receives false.
         */
        super.updateVisibility(false)
    }

    private fun loadFavoriteCounts() {
        // The subscription is handed to addDisposable rather than kept in this class.
        addDisposable(
                PanelDataCenter.getMakeupCamFavoriteLookGuids()
                        .flatMap(
                                Function<List<String>, io.reactivex.Single<FavoriteCounts>>
                                    lambda@ { favoriteLookGuids ->
                                        var pfLookTotal = 0
                                        var myLookTotal = 0


                                        val favoriteTotal=favoriteLookGuids.size
                                        for (lookGuid in favoriteLookGuids) {
                                            // One lookup is made per GUID inside flatMap, before
                                            // observeOn, so it runs on the upstream emission
                                            // thread and not after the switch to the main thread.
                                            val lookItem = PanelDataCenter.getLookAssertWorkerThread(lookGuid)
                                            // Only CUSTOM looks count as the user's own, and any
                                            // other source type counts as a pf look. For GUIDs [a,
                                            // b, c] with only b CUSTOM, the result is
                                            // favoriteTotal 3, pfLookTotal 2, myLookTotal 1.
                                            if (lookItem.sourceType === YMKPrimitiveData.SourceType.CUSTOM) {
                                                ++myLookTotal
                                            } else {
                                                ++pfLookTotal
                                            }
                                        }

                                    return@lambda io.reactivex.Single.just(FavoriteCounts(favoriteTotal, pfLookTotal, myLookTotal))
                                }

                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<FavoriteCounts> { counts ->
                            Log.d(
                                    "FavoriteLookEffectPanel",
                                    "getMakeupCamFavoriteLookGuids succeed with favoriteTotal: " +
                                            counts.favoriteTotal +
                                            ", pfLookTotal: " +
                                            counts.pfLookTotal +
                                            ", myLookTotal: " +
                                            counts.myLookTotal)

                            val startTimeNanos: Long = YMKLiveCamEvent.startTimeNanos
                            val operation =YMKLiveCamEvent.Operation.TAB_PAGE_SHOW
                            // This runs on the main thread, where camera is read for
                            // the mode and tab category.
                            YMKLiveCamEvent(
                                    operation,
                                    camera.mode,
                                    camera.tabCategory
                            )
                                    .putLookCounts(counts.favoriteTotal, counts.pfLookTotal, counts.myLookTotal)
                                    .send()
                        }, LoadErrorLogger)
        )
    }

    /**
     * This shared error handler runs when the GUID or look lookups fail: the error is logged and
     * no analytics event is sent.
     */
    private object LoadErrorLogger: Consumer<Throwable> {
        override fun accept(e: Throwable ) {
            Log.e("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", e)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Panel setup waits until the base onActivityCreated has run.
        initPanel()
    }

    companion object
}
