/*
 * A premium-look panel that restores the applied look as its selection and can open a look named
 * in the activity's launch intent instead of running the base panel setup. handleDeepLinkIntent
 * reads the intent payload as a URI and takes one of three paths: select a collection the adapter
 * already lists, wait for and download a missing collection, or download a single look from a URL.
 * Each asynchronous path is an Rx chain made of the small private mapper and predicate classes
 * below. It is tracked with addDisposable, ends by setting selectedLook and refreshing the
 * adapter, and shows a dialog that exits the flow on error.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.Pair2.FilePair
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters
import com.pf.makeupcam.camera.BeautyRegistry
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions

import java.util.Arrays

import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper.DownloadParamsBuilder
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper.TemplateDownloader
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.CollectionDownloader
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi

import ui.dialogs.AlertDialog

class PremiumLookEffectPanel : BaseLookPanel() {

  private val logTag = "PremiumLookEffectPanel"
  private var cachedViews: HashMap<Int, View>? = null
  /**
   * Kept in a field so onBackPressed can wait on the look download started by the deep-link path;
   * it stays null otherwise.
   */
  private var downloadTask: TemplateDownloader? = null


  override fun isAutoLoadEnabled(): Boolean = true

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // When the current face id is the "default_original_looks" value, the selection inherited from
    // the base panel is left untouched.
    val looks = BeautyRegistry.getCurrent().faceId
    if (looks != "default_original_looks") {
      val lookGuid = BeautyRegistry.getCurrent().style.guid
      val info = resolveLookInfo(lookGuid)
      // If the applied style's guid resolves to no look info, the selection is cleared rather than
      // pointing at an unknown look.
      if (info != null) {
        selectedLook = LookInfo(lookGuid, info, false)
      } else {
        selectedLook = null
      }
    }
  }

  override fun createPremiumClickListener(): View.OnClickListener {
    return object : View.OnClickListener {
      override fun onClick(v: View?) {
        YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_PREMIUM,
                camera.mode, camera.tabCategory).send()
        if (activity != null) {
          ActivityHelper.openWebStore(activity as Activity, IAPWebStoreHelper.buildTypeUrl(), "Live")
        }
      }
    }
  }

  override fun initPanelData() {
    // A handled deep link replaces the base data setup entirely; the activity must be attached
    // here because of the non-null assertion.
    if (!handleDeepLinkIntent(activity!!.intent)) {
      super.initPanelData()
    }
  }

  override fun onBackPressed(): Boolean {
    // Only the direct-download path assigns downloadTask, so this wait happens only after such a
    // link was opened.
    if (null != downloadTask) {
      downloadTask?.awaitTasks()
    }
    return super.onBackPressed()
  }

  /**
   * Returns true when a payload was found and its handling started, even though the download may
   * still be running. For a payload like "...?guid=A&LkGuid=B" with A at adapter position 3, the
   * look becomes LookInfo(B, A, false) at once.
   */
  private fun handleDeepLinkIntent(intent: Intent?): Boolean {
    Log.d(logTag, "[handleDownloadLooksAndUseTemplate]")
    if (intent != null && intent.extras != null) {
      val payLoad: String = intent.extras!!.getString("TRY_MAKEUP_COLLECTION", "")
      //do not reopen collection when the intent is handled again
      intent.removeExtra("TRY_MAKEUP_COLLECTION")
      // An absent extra reads as the empty default, so the caller falls back to the base panel
      // setup.
      if (TextUtils.isEmpty(payLoad)) {
        return false
      }
      try {
        val uri = Uri.parse(payLoad)
        val collectionGuid = uri.getQueryParameter("guid")
        val lookGuid = uri.getQueryParameter("LkGuid")

        if (!TextUtils.isEmpty(collectionGuid)) {
          val pos = lookAdapter.findPosition(collectionGuid)
          if (-1 != pos) { //collection exists
            selectedLook = LookInfo(lookGuid, collectionGuid, pos == -1)
            pendingAction.run()
          } else { //collection not exist
            // The busy session is closed in doFinally, so it ends whether the chain succeeds,
            // fails or is disposed.
            val busySession = supportUnit
            // Waits for the collection, fetches and downloads it when it is not ready, keeps going
            // only if the look is available, then asks whether the look's collection check passes.
            addDisposable(CollectionDownloader.observeCollectionReady(collectionGuid!!)
                    .flatMap(CollectionGuidResolver(collectionGuid))
                    .filter((CollectionValidPredicate(lookGuid)))
                    .flatMapSingle((CollectionStatusMapper(lookGuid)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally((CloseLoadingAction(busySession)))
                    .subscribe((Consumer {
                      if (it == null) throw NullPointerException()
                      // The look is selected only when the collection check returns true; the
                      // adapter is refreshed in either case.
                      if (it) {
                        val pos = lookAdapter.findPosition(lookGuid)
                        selectedLook = LookInfo(lookGuid, collectionGuid, pos == -1)
                      }

                      lookAdapter?.run {
                        addDisposable(lookAdapter.updateLooks().subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE))
                      }
                    }), (Consumer {
                      showNetworkErrorDialog()
                    })))
          }
        } else { //no collection guid, download the look directly
          val downloadUri = uri.getQueryParameter("DlUrl")
          // A link without a collection guid needs both the download URL and the look guid; a
          // missing one throws into the catch below.
          if (downloadUri == null || lookGuid == null) {
            throw IllegalArgumentException()
          }
          downloadTask = DownloadParamsBuilder.forUrlAndGuid(downloadUri, lookGuid)
                  .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                  .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                  .build()

          if (null != downloadTask) {
            // Loads the stored look item first to decide whether the template must be fetched.
            addDisposable(PanelDataCenter.getLookItemAsync(lookGuid)
                    .flatMap(Function<YMKPrimitiveData.PrimitiveResult, Single<String>> {
                      // A missing or outdated look is downloaded; a current one is registered and
                      // its guid passed straight on, so both branches emit a guid string.
                      if (PanelDataCenter.isDownloadRequired(it) || PanelDataCenter.isLookUpdateRequired(it.guid)) {
                        downloadTask!!.downloadTemplate(true)
                      } else {
                        PanelDataCenter.registerLooks(Arrays.asList(lookGuid))
                        Single.just(lookGuid)
                      }
                    })
                    .flatMap((CollectionUpdateMapper(lookGuid)))
                    .filter(CollectionFilterPredicate(lookGuid))
                    .flatMapSingle((CollectionAvailabilityMapper(lookGuid)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer {
                      if (it == null) throw NullPointerException()
                      if (it) {
                        val pos = lookAdapter.findPosition(lookGuid)
                        selectedLook = LookInfo(lookGuid, collectionGuid, pos == -1)
                      }

                      lookAdapter?.run {
                        addDisposable(lookAdapter.updateLooks().subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE))
                      }
                    }), Consumer { showNetworkErrorDialog() }))
          }
        }
        // The intent counts as handled once the chain is subscribed, so the base setup is skipped
        // while results arrive later.
        return true
      } catch (t: Throwable) {
        Log.e(logTag, "handleDownloadMakeupCollectionAndUse error", t)
        showNetworkErrorDialog()
        return false
      }
    }
    return false
  }


  /**
   * Ignores the emitted value and tests only whether the guid it was built with is an available
   * look.
   */
  private class CollectionValidPredicate(val collectionGuid: String?) : Predicate<String> {
    override fun test(it: String): Boolean {
      return PanelDataCenter.isLookAvailable(collectionGuid)
    }
  }

  /**
   * Updates the look for the stored guid, then re-emits the incoming value once that update
   * completes.
   */
  private class CollectionUpdateMapper(val collectionGuid: String) : Function<String, Single<String>> {
    override fun apply(it: String): Single<String> {
      return PanelDataCenter.updateLook(collectionGuid, "").toSingleDefault(it)
    }
  }

  private class CollectionFilterPredicate(val collectionGuid: String) : Predicate<String> {
    override fun test(it: String): Boolean {
      return PanelDataCenter.isLookAvailable(collectionGuid)
    }
  }

  /**
   * Replaces the incoming value with the result of checking the stored guid's collection.
   */
  private class CollectionAvailabilityMapper(val collectionGuid: String) : Function<String, Single<Boolean>> {
    override fun apply(it: String): Single<Boolean> {
      return PanelDataCenter.checkLookCollection(collectionGuid)
    }
  }

  private class CollectionStatusMapper(val collectionGuid: String?) : Function<String, Single<Boolean>> {
    override fun apply(it: String): Single<Boolean> {
      return PanelDataCenter.checkLookCollection(collectionGuid)
    }
  }

  private class CloseLoadingAction(val busySession: BusySession) : Action {
    override fun run() {
      busySession.close()
    }
  }

  /**
   * A true flag means the collection is ready and its guid is emitted directly. Otherwise the
   * template list for that guid is fetched, its payload downloaded, and the guid emitted once the
   * download succeeds.
   */
  private class CollectionGuidResolver(val collectionGuid: String) : Function<Boolean, SingleSource<String>> {
    override fun apply(it: Boolean): SingleSource<String> {
      return if (it) {
        Single.just(collectionGuid)
      } else {
        MakeupApi.FetchTemplateList(mutableListOf(collectionGuid)).toObservable()
                .flatMap(PayloadFetcher)
                .map(Function {
                  collectionGuid
                })
      }
    }
  }

  private object PayloadFetcher : Function<StoreItemListResponse, Single<FilePair>> {
    override fun apply(value: StoreItemListResponse): Single<FilePair> {
      return fetchPayloadFromResponse(value)
    }

    /**
     * Uses only the first entry of the response; an empty result list throws inside the stream and
     * reaches the chain's error consumer.
     */
    fun fetchPayloadFromResponse(response: StoreItemListResponse): Single<FilePair> {
      return CollectionDownloader.startDownloadForGuid(response.result[0].payload)
              .observe()

    }
  }

  /**
   * The dialog is shown only when the hangup filter passes for the current activity. Its OK button
   * checks the filter again before exiting the activity's flow, since the activity may have
   * changed while the dialog was open.
   */
  private fun showNetworkErrorDialog() {
    val activity = activity
    if (HangupFilters.forActivity(activity).pass()) {
      AlertDialog.StyledBuilder(activity!!)
              .useNoTitleStyle()
              .setMessage(R.string.network_not_available)
              .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, which ->
                if (HangupFilters.forActivity(this.activity).pass()) {
                  (this.activity as BaseFragmentActivity).exitFlow()
                }
              })
              .show()
    }
  }


  fun clearCache() {
    cachedViews?.clear()
  }


  /**
   * Drops the cached views along with the view hierarchy, so no destroyed view stays referenced.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    clearCache()
  }
}
