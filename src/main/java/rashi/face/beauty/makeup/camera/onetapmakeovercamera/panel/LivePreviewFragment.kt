/*
 * Shows a web store page in a WebView while makeup from a collection or a single downloaded look
 * is previewed on the live camera. onCreate reads the launch arguments and either restores preview
 * state at once or starts a fetch and download that waits on pageLoadSignal, which completes in
 * onResume. When the work finishes, restoreState or setLookGuid fills subItems, selectedIndex and
 * pendingApply, and then loadPreviewUrl and applyEffect run. Page events come in through onEvent
 * and replies go out through the JS event dispatcher, while fling gestures cycle through subItems.
 * setCameraCtrl must be called before any effect is applied, and onDestroy releases the
 * subscriptions, the listener and any running downloads.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.renvivel.model.Model
import com.pf.common.network.NetworkTaskManager
import com.pf.common.utility.Log
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.subjects.CompletableSubject

import java.util.Objects
import java.util.concurrent.Callable

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.CollectionDownloader
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RedirectLinkController
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.MediaCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.WebViewFragment
import com.torletro.beautycircle.utility.js.BcEventMessage
import com.pf.common.futures.ChainableFuture
import com.pf.common.network.Download
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.HttpRequest
import com.pf.common.utility.HangupFilters

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import ui.dialogs.AlertDialog

/**
 * Registered as an IAP event listener on every onResume and removed once in onDestroy.
 */
class LivePreviewFragment : WebViewFragment(), IAPWebStoreHelper.IapEventListener {
    private lateinit var iapUtils: IAPUtils
    private lateinit var freeTrialPurchaseHelper: RedirectLinkController

    private lateinit var livePreviewCameraCtrl: MediaCameraCtrl
    private lateinit var baseSupport: BaseFragmentActivity.Support

    /**
     * Set only by restoreState, and only when the parsed payload has sub items; on the single-look
     * path it stays uninitialised.
     */
    private lateinit var collectionTitle: String
    private var titleView: TextView? = null
    private var itemMetadata: IAPWebStoreHelper.ItemMetaData? = null
    /**
     * Ordered list that selectedIndex points into; empty until restoreState finds a payload with
     * sub items.
     */
    private var subItems = listOf<IAPWebStoreHelper.SubItemInfo>()
    /**
     * Number of sub items whose API type is MAKEUP_ITEM (ignoring case) and whose mode is LOOKS;
     * setLookGuid forces it to 1.
     */
    private var lookCount = 0
    /**
     * Index into subItems; restoreState sets it to -1 when the look guid matches no item, and
     * applyEffect's range check then skips the apply.
     */
    private var selectedIndex = 0
    private var previewType: String? = ""
    private var lookGuid: String? = ""
    /**
     * Set once preview state exists; it gates the URL load in onResume and the title fill in
     * onActivityCreated.
     */
    private var pendingApply = false
    private var previewUrlBuilt = false
    /**
     * Collection download in flight; cleared in doFinally and cancelled in onDestroy if still set.
     */
    private var networkTask: Download? = null
    /**
     * Single-look downloader in flight; cleared in doFinally and awaited in onDestroy if still
     * set.
     */
    private var taskHandle: DownloadMakeupHelper.TemplateDownloader? = null
    private var cache: HashMap<*, *>? = null
    private val disposables = CompositeDisposable()

    /**
     * Completed on the first onResume; a CompletableSubject replays completion to later
     * subscribers, so download chains built in onCreate wait until the fragment is resumed, and
     * later onComplete calls have no effect.
     */
    private val pageLoadSignal = CompletableSubject.create()
    private var utmSource = ""
    /**
     * Lets the history be cleared only after the first real page has finished loading.
     */
    private var clearHistoryPending = true

    companion object {
        private const val TAG = "LivePreviewWebViewFragment"
    }

    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Skips blank pages, so they neither use up the one history clear nor mark the
            // dispatcher ready.
            if ("about:blank" == url) {
                return
            }
            // Clearing history once keeps navigateBack's goBack from returning to pages loaded
            // before the first real page.
            if (clearHistoryPending && webView != null) {
                clearHistoryPending = false
                webView.clearHistory()
            }
            // Tells the JS dispatcher the page can receive messages; the web_ready event in
            // onEvent does the same.
            if (jsEventDispatcher != null && !TextUtils.isEmpty(url)) {
                jsEventDispatcher!!.markReady()
            }
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // A true result from handleUrlLoading keeps the WebView from loading the URL itself.
            return handleUrlLoading(webView, url) || super.shouldOverrideUrlLoading(webView, url)
        }

        override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.d(TAG, "WebView onReceivedError: $errorCode, description: $description")
        }
    }

    /**
     * Routes page events by deep link type; unknown types are echoed back to the page unchanged,
     * and layout events are dropped.
     */
    override fun onEvent(eid: String?, deepLinkType: String?, jsonResponse: Model?) {
        Log.d(TAG, "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $jsonResponse")
        when (deepLinkType) {
            "preview_info" -> {
                if (jsonResponse != null && jsonResponse is IAPStruct.PayloadPreviewInfoRequest) {
                    // Stamps the current selectedIndex into the request before sending it back, so
                    // the page learns which item is showing.
                    jsonResponse.payload.selectedIndex = selectedIndex
                    sendToJsBridge(jsonResponse)
                }
            }
            "layout" -> {
            }
            "action_back" -> {
                navigateBack()
            }
            "web_ready" -> {
                jsEventDispatcher?.markReady()
            }
            else -> {
                sendToJsBridge(jsonResponse)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        var activity = this.activity
        // Reuses the hosting activity's support when it is a BaseFragmentActivity, otherwise wraps
        // the activity; activity!! throws if the fragment is detached.
        baseSupport = if (activity is BaseFragmentActivity) {
            activity.support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        titleView = view?.findViewById(R.id.collectionText)
        // Fills the title when state was restored before the view existed; the isInitialized check
        // covers the single-look path, where collectionTitle is never set. For example,
        // collectionTitle "Spring" and lookCount 3 are formatted into the string resource.
        if (pendingApply && this::collectionTitle.isInitialized) {
            titleView?.apply {
                var title = getText(R.string.live_preview_collection_text) as String
                title = String.format(title, collectionTitle, lookCount)
                titleView?.text = title
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_preview_webview_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.iapUtils = IAPUtils()
        this.freeTrialPurchaseHelper = RedirectLinkController()

        // Starts any deeplink work here; its asynchronous part is held back by pageLoadSignal
        // until onResume.
        applyDeeplink()

        arguments?.apply {
            // UTM_SOURCE is read after applyDeeplink, which is fine because utmSource is only used
            // in loadPreviewUrl, at or after resume.
            if (arguments != null && arguments!!.containsKey("UTM_SOURCE")) {
                val utmSource = arguments?.getString("UTM_SOURCE")
                if (utmSource != null) {
                    this@LivePreviewFragment.utmSource = utmSource
                } else {
                    Log.e(TAG, "utm source is null!!, please check why put null in source parameter")
                }
            }
        }
    }

    override fun onResume() {
        // Registers before super.onResume so IAP events are caught from the moment the fragment
        // resumes.
        IAPWebStoreHelper.addListener(this)
        super.onResume()

        // True here only on the path where restoreState ran synchronously in onCreate; download
        // paths call loadPreviewUrl themselves when they finish.
        if (pendingApply) {
            loadPreviewUrl()
        }
        // Releases the download chains waiting in applyCollection and applyDownloadedCollection.
        pageLoadSignal.onComplete()
    }

    private fun loadPreviewUrl() {
        // Adds signin=1, and utm_source when one was given, then stores the result back into url;
        // once only, so a reload on a later resume does not add them again.
        if (!previewUrlBuilt) {
            val httpRequest = HttpRequest(this.url)
            httpRequest.addFormField("signin", "1")
            if (!TextUtils.isEmpty(utmSource)) {
                httpRequest.addFormField("utm_source", utmSource)
            }
            url = httpRequest.buildUrl()
            previewUrlBuilt = true
        }
        // Does nothing when the WebView is gone; pending free-trial redirects are retried right
        // after the page load is requested.
        webView?.apply {
            this.loadUrl(this@LivePreviewFragment.url)
            freeTrialPurchaseHelper.retryPending()
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroy() {
        // Disposing the subscriptions runs their doFinally blocks, which close any busy indicator
        // still open.
        jsEventDispatcher?.dispose()
        disposables.dispose()
        IAPWebStoreHelper.removeListener(this)
        iapUtils.dispose()
        networkTask?.cancel()
        taskHandle?.awaitTasks()
        super.onDestroy()
    }

    override fun addClient(webView: WebView) {
        // Ignores the parameter and sets the client on the fragment's own webView.
        this.webView.webViewClient = webViewClient
    }

    private fun navigateBack() {
        // Web history is popped first; the activity's back action runs only when there is no
        // history and HangupFilters pass.
        if (canGoBackInWebView()) {
            webView?.goBack()
        } else {
            val preferences = HangupFilters.forActivity(activity)
            if (preferences.pass()) {
                Objects.requireNonNull(activity)!!.onBackPressed()
            }
        }
    }

    private fun canGoBackInWebView(): Boolean {
        return webView != null && webView.canGoBack()
    }

    private fun sendToJsBridge(msg: Model?) {
        // Messages are dropped silently when no dispatcher exists.
        if (jsEventDispatcher != null) {
            BcEventMessage.send(jsEventDispatcher, msg)
        }
    }

    /**
     * Shows the busy indicator; the returned session must be closed through BusySession.close().
     */
    private fun showBusyIndicator(): BusySession {
        return baseSupport.openDefaultSession()
    }

    private fun handleUrlLoading(webView: WebView?, url: String?): Boolean {
        val link = try {
            Uri.parse(url)
        } catch (e: NullPointerException) {
            return true
        }

        val scheme = link.scheme
        // Despite its name, this holds the URI host, which selects the web action for ymk links.
        val path = link.host
        val paths = link.pathSegments

        // Marks the activity intent when the first path segment is the IAP page.
        if (!CollectionUtils.isEmpty(paths)) {
            val iapPageRelative = getString(R.string.host_iap_page)
            if (iapPageRelative == paths[0]) {
                // The extra goes onto the activity's own intent, so code that reads that intent
                // later sees the request code.
                activity?.intent?.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205)
            }
        }

        when {
            !TextUtils.isEmpty(scheme) && "ymk" == scheme -> {
                if (path != null) {
                    IAPWebStoreHelper.handleWebAction(activity, path, link, iapUtils, freeTrialPurchaseHelper)
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, link)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Not support deeplink : $link")
                        return false
                    }
                }
            }
        }
        return if (!TextUtils.isEmpty(scheme) && (scheme.equals("http", true) || scheme.equals("https", true))) {
            false
        } else {
            true
        }
    }

    /**
     * A TRY_MAKEUP_COLLECTION link with guid goes to applyCollection, passing the LkGuid value as
     * the look guid; failing that, DlUrl goes to applyDownloadedCollection with the LkGuid value;
     * a link with neither throws. Without a link, the arguments themselves are restored
     * synchronously.
     */
    private fun applyDeeplink() {
        if (arguments != null) {
            val link = arguments!!.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(link)) {
                try {
                    val request = Uri.parse(link)
                    val lookGuid = request.getQueryParameter("guid")
                    val url = request.getQueryParameter("DlUrl")
                    val md5 = request.getQueryParameter("LkGuid")
                    when {
                        !TextUtils.isEmpty(lookGuid) -> {
                            applyCollection(lookGuid!!, md5)
                        }
                        !TextUtils.isEmpty(url) -> {
                            applyDownloadedCollection(md5, url)
                        }
                        else -> {
                            throw IllegalArgumentException(
                                    "Deeplink didn't contain collection guid or download url! deeplink=" + link)
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "apply from deeplink failed", t)
                    showErrorAlert()
                }

            } else {
                restoreState(arguments)
            }
        }
    }

    /**
     * After the resume signal, shows a busy indicator, fetches the template list for one guid,
     * takes the first result's payload and streams the collection download; each emitted item
     * rebuilds state and applies the selected effect. Errors, including an empty result list, end
     * in showErrorAlert.
     */
    private fun applyCollection(collectionGuid: String, lookGuid: String?) {
        var busySession: BusySession? = null
        val metaData = IAPWebStoreHelper.ItemMetaData()
        disposables.add(pageLoadSignal.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Action { busySession = showBusyIndicator() })
                .andThen(
                        MakeupApi.FetchTemplateList(listOf(collectionGuid)).toObservable()
                                .flatMap(Function { response: StoreItemListResponse ->
                                    val payload = response.getResult()[0].payload
                                    // Keeps the payload so it can be serialised into the bundle
                                    // that restoreState parses.
                                    metaData.payload = payload
                                    networkTask = CollectionDownloader.startDownloadForGuid(payload)
                                    networkTask?.observe()
                                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    // Clearing networkTask keeps onDestroy from cancelling a finished download;
                    // busySession is still null if the chain failed before doOnComplete.
                    networkTask = null
                    busySession?.close()
                })
                .subscribe(Consumer<Any> {
                    // Builds a bundle with the same keys as the launch arguments so restoreState
                    // can reuse its parsing; restoreState reads the metadata back with
                    // Model.fromJson.
                    val bundle = Bundle()
                    bundle.putString("LIVE_PREVIEW_ITEM_GUID", lookGuid)
                    bundle.putString("LIVE_PREVIEW_ITEM_METADATA", metaData.toString())
                    if (arguments != null) {
                        bundle.putString("LIVE_PREVIEW_TYPE", arguments?.getString("LIVE_PREVIEW_TYPE"))
                    } else {
                        bundle.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                    }
                    restoreState(bundle)

                    // If the view does not exist yet, onActivityCreated fills the title later
                    // through pendingApply.
                    if (titleView != null) {
                        titleView?.apply {
                            var title = getText(R.string.live_preview_collection_text) as String
                            title = String.format(title, collectionTitle, lookCount)
                            titleView?.text = title
                        }
                    }
                    loadPreviewUrl()
                    applyEffect(selectedIndex)
                }, Consumer<Throwable> { showErrorAlert() })
        )
    }

    /**
     * Called with the LkGuid value as lookGuid; throws at once when either value is null. A
     * high-priority premium download starts after the resume signal, and on success the fragment
     * switches to single-look mode with the collection title hidden.
     */
    private fun applyDownloadedCollection(lookGuid: String?, url: String?) {
        if (lookGuid == null || url == null) {
            throw IllegalArgumentException()
        }
        var busySession: BusySession? = null
        taskHandle = DownloadMakeupHelper.DownloadParamsBuilder.forUrlAndGuid(url, lookGuid)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                .build()
        disposables.add(pageLoadSignal.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Action { busySession = showBusyIndicator() })
                .andThen(
                        taskHandle!!.downloadTemplate(true)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    // Clearing taskHandle keeps onDestroy from awaiting a finished downloader.
                    taskHandle = null
                    busySession?.close()
                })
                .subscribe(Consumer<String> {
                    // The downloaded string result is ignored; the guid passed in is the one
                    // applied.
                    setLookGuid(lookGuid)
                    titleView?.visibility = View.INVISIBLE
                    loadPreviewUrl()
                    applyEffect(selectedIndex)
                }, Consumer<Throwable> {
                    showErrorAlert()
                })
        )
    }

    /**
     * Reads guid, metadata and type from the bundle and, when the payload has sub items, takes
     * their list and title. SKU-type items are matched on skuGUID, all others on guid. For
     * example, with items [look A, sku B, look C] and lookGuid equal to C's guid, selectedIndex is
     * 2 and lookCount is 2 if both looks are MAKEUP_ITEM. pendingApply is set even when nothing
     * matched.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            lookGuid = savedInstanceState.getString("LIVE_PREVIEW_ITEM_GUID")
            val metaDataString = savedInstanceState.getString("LIVE_PREVIEW_ITEM_METADATA")
            previewType = savedInstanceState.getString("LIVE_PREVIEW_TYPE")
            itemMetadata = Model.fromJson(IAPWebStoreHelper.ItemMetaData::class.java, metaDataString)

            itemMetadata?.let {
                if (!CollectionUtils.isEmpty(it.payload.subItems)) {
                    collectionTitle = it.payload.title
                    subItems = it.payload.subItems
                }
            }

            val lookItem = subItems.find { if (IAPWebStoreHelper.ApiType.SKU.value == it.apiType) it.skuGUID.equals(lookGuid) else it.guid.equals(lookGuid) }
            lookCount = subItems.count { IAPWebStoreHelper.ApiType.MAKEUP_ITEM.value.equals(it.apiType, true) && MakeupMode.LOOKS == MakeupMode.fromString(it.type) }
            selectedIndex = subItems.indexOf(lookItem)
            pendingApply = true
        }
    }

    private fun setLookGuid(lookGuid: String) {
        this.lookGuid = lookGuid
        // The "Look" type makes applyEffect apply this guid directly and ignore subItems.
        previewType = "Look"
        lookCount = 1
        selectedIndex = 0
        pendingApply = true
    }

    /**
     * Tells the page which item is now selected, under the event id it listens for.
     */
    private fun sendPreviewInfo(selectedIndex: Int) {
        Log.d(TAG, "updatePreviewInfo selectedIndex: $selectedIndex")

        val preview = IAPStruct.BCEventAppRequest()
        preview.eid = "nf.preview.info.update"
        preview.payload = IAPStruct.PayloadPreviewInfo(selectedIndex)
        BcEventMessage.send(jsEventDispatcher, preview)
    }

    /**
     * In "Look" mode (case-insensitive) the stored lookGuid is applied whatever the index;
     * otherwise an index outside subItems, such as -1 or any index into an empty list, does
     * nothing. Sub items of type "Look" apply as looks, and all others go to applySku.
     */
    private fun applyEffect(selectedIndex: Int) {
        Log.d(TAG, "applyEffect index: $selectedIndex")

        if ("Look".equals(previewType, true)) {
            applyLook(lookGuid)
        } else if (!CollectionUtils.isEmpty(subItems) && selectedIndex in subItems.indices) {
            val item = subItems[selectedIndex]
            if ("Look".equals(item.type, true)) {
                applyLook(item.guid)
            } else {
                applySku(item.skuGUID, item.skuItemGUID)
            }
        }
    }

    /**
     * Loads the look, then on an IO thread chains resource prefetch, configuration building from a
     * fresh builder, and the apply on the camera controller; on success the effect title is set
     * from the applied configuration's look. doFinally closes the busy indicator when the look
     * Single ends, which does not wait for the chained futures. livePreviewCameraCtrl must already
     * be set.
     */
    private fun applyLook(lookGuid: String?) {
        val busySession = showBusyIndicator()
        disposables.add(Single.wrap(PanelDataCenter.getLookItemAsync(lookGuid)).observeOn(Schedulers.io())
                .doFinally(Action(busySession::close))
                .subscribe(Consumer { look ->
                    ChainableFuture.wrap(DownloadMakeupHelper.prefetchEffectResources(look))
                            .transformAsync(AsyncFunction { _ ->
                                BasePanelFragment.applyLook(livePreviewCameraCtrl.getMakeupCameraController().getEffectCtrl().newConfigurationBuilder(), look)
                            })
                            .transformAsync(AsyncFunction { config: ApplyEffectCtrl.EffectConfiguration? ->
                                val controller = livePreviewCameraCtrl.getMakeupCameraController()
                                ChainableFuture.wrap(controller.applyEffect(config!!))
                            })
                            .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectConfiguration?> {
                                override fun onSuccess(config: ApplyEffectCtrl.EffectConfiguration?) {
                                    if (config != null) {
                                        livePreviewCameraCtrl.setEffectTitle(PanelDataCenter.getLookName(config.getLook()))
                                    }
                                }

                                override fun onFailure(t: Throwable) {
                                    Log.e(TAG, "apply look failed", t)
                                }
                            })
                }, LogErrorConsumer.INSTANCE))
    }

    private fun applySku(skuGuid: String, itemGuid: String) {
        // The Single is only created and never subscribed, so SKU items are not applied here.
        Single.fromCallable(Callable { false })
    }

    private fun showPurchaseSuccess() {
        // The dialog is shown only when HangupFilters pass; confirming it finishes the activity
        // with RESULT_OK.
        val hangUpFilters = HangupFilters.forFragmentAndActivity(this)
        if (hangUpFilters.pass()) {
            AlertDialog.StyledBuilder(activity!!).useDefaultStyle()
                    .setMessage(R.string.purchased_successfully)
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }).show()
        }
    }

    private fun showErrorAlert() {
        // Uses the same dialog flow as the success path, and also finishes the activity with
        // RESULT_OK when confirmed.
        val hangUpFilters = HangupFilters.forFragmentAndActivity(this)
        if (hangUpFilters.pass()) {
            AlertDialog.StyledBuilder(activity!!).useDefaultStyle()
                    .setMessage(R.string.more_error)
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }).show()
        }
    }

    /**
     * Must be called before any look is applied, since applyLook uses the lateinit field.
     */
    fun setCameraCtrl(cameraCtrl: MediaCameraCtrl) {
        livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * LEFT moves to the next item and RIGHT to the previous one, wrapping at both ends; any other
     * direction keeps the index but still notifies the page and reapplies. For example, with 3
     * items, LEFT from index 2 gives 0 and RIGHT from 0 gives 2. With no items, RIGHT sets the
     * index to -1, which applyEffect ignores.
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var index = this.selectedIndex
        if (direction == FlingGestureListener.Direction.LEFT) {
            ++index
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            --index
        }
        if (index < 0) {
            this.selectedIndex = subItems.size - 1
        } else if (index >= subItems.size) {
            this.selectedIndex = 0
        } else {
            this.selectedIndex = index
        }
        sendPreviewInfo(this.selectedIndex)
        applyEffect(this.selectedIndex)
    }

    fun applyCurrentLook() {
        applyEffect(this.selectedIndex)
    }

    /**
     * The valid flag is not used; only a successful purchase shows the dialog.
     */
    fun onPurchaseResult(valid: Boolean, success: Boolean) {
        if (success) {
            showPurchaseSuccess()
        }
    }

    fun clearCachedViews() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base class has released the view.
        clearCachedViews()
    }
}
