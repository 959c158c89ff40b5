/*
 * Shows AI-suggested looks in a RecyclerView, each row with an image, a match percentage and a
 * hidden progress bar, and fetches and applies those looks on the camera. A response look id is
 * first resolved through AiBaImageCache, then either emitted as is or downloaded. During a
 * download, ProgressConsumer feeds progress to a listener such as LookLoadCallback, which updates
 * the matching row, and TemplateParsedListener records the downloaded id for the response id.
 * applyLook loads the resolved look, prefetches its resources, builds an effect configuration and
 * applies it only if that look is still the selected item.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.pf.common.futures.ChainableFuture
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.SimpleCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter

open class AiBaTryLookAdapter(
    activity: Activity,
    items: List<LookItem>
) : BaseRecyclerAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(
    activity, listOf(*ViewType.values())
) {
    init {
        // The base adapter is built with no items, so the given list is loaded here, before the
        // first bind.
        replaceItems(items)
    }

    /**
     * Every position uses the single LOOK type, so every row is inflated by ViewType.LOOK.
     */
    override fun getItemViewType(position: Int) = ViewType.LOOK.ordinal

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both activated and selected come from the same selection check, so the row's state
        // drawables can key on either flag.
        holder.itemView.isActivated = isSelected(position)
        holder.itemView.isSelected = isSelected(position)

        holder.bind(getItem(position))
    }

    enum class ViewType : SelectableAdapter.ViewHolderFactory<LookViewHolder> {
        LOOK {
            override fun createViewHolder(inflater: LayoutInflater?, group: ViewGroup?): LookViewHolder {
                val v = LayoutInflater.from(group?.context).inflate(
                    R.layout.item_ai_ba_try_look, group, false
                )
                return LookViewHolder(v)
            }
        };
    }

    /**
     * The defaults are empty strings and zero, so an item built without arguments binds as "0%"
     * and loads an empty image URL, which leaves the placeholder on screen.
     */
    class LookItem(
        val lookId: String = "",
        val imageUrl: String = "",
        val percent: Int = 0,
        val zipUrl: String = ""
    ) : BaseRecyclerAdapter.ListItem

    /**
     * Progress is passed as a Double here; LookLoadCallback scales it by 100 before it reaches the
     * progress bar.
     */
    interface DownloadProgressListener {
        fun onProgress(progress: Double)
        fun onComplete()
    }

    class LookViewHolder(itemView: View) : SelectableAdapter.SelectableViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById<ImageView>(R.id.similarLookImage)!!
        private val percentText: TextView = itemView.findViewById<TextView>(R.id.similarPercentText)!!
        private val progressContainer: View = itemView.findViewById<View>(R.id.progressBarContainer)!!
        private val progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)!!

        @SuppressLint("SetTextI18n")
        fun bind(look: LookItem) {
            // Holders are recycled, so any progress bar left over from a previous look is hidden
            // and zeroed before the new look is shown.
            resetProgress()

            Glide.with(imageView)
                 .load(look.imageUrl)
                 .apply(
                     RequestOptions().placeholder(R.drawable.store_natural_default)
                 )
                 .into(imageView)

            // The percentage is shown as an integer followed by a percent sign, e.g. 87 becomes
            // "87%".
            percentText.text = "${look.percent}%"
        }

        override fun setupClickListeners(position: Int) {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A negative adapter position means the holder is not bound to an item at the
                    // moment, so the click is ignored instead of firing for an invalid row.
                    if (this@LookViewHolder.getAdapterPosition() < 0) return

                    fireClick()
                }
            })
        }

        fun setProgressVisible(visible: Boolean) {
            progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun updateProgress(progress: Int) {
            // Values outside 0..100 are dropped without any change, e.g. 120 leaves the bar
            // exactly as it was.
            if (progress < 0 || progress > 100) return
            // The first valid update also makes the progress container visible, so callers never
            // need to show it themselves.
            if (progressContainer.visibility != View.VISIBLE) {
                setProgressVisible(true)
            }
            progressBar.progress = progress
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = 0
        }
    }

    fun getLookOrDownload(
        activity: Activity,
        lookId: String,
        zipUrl: String,
        downloadProgressListener: DownloadProgressListener
    ): Single<String> {
        // Any activity that is not a BaseFragmentActivity gets an error Single and no lookup is
        // started.
        return if (activity is BaseFragmentActivity) {
            PanelDataCenter.getLookItemAsync(AiBaImageCache.getLookIdForResponse(lookId))
                .flatMap(Function { look ->
                    // 如果已经下载，直接返回
                    if (!PanelDataCenter.isPrimitiveAvailable(look) && !PanelDataCenter.isDefaultOriginalLook(look.lookId)) {
                        return@Function Single.just(lookId)
                    } else {
                        // 如果未下载，则下载并且设置回调
                        return@Function downloadLook(activity, lookId, zipUrl, downloadProgressListener)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(CompletionAction(downloadProgressListener))

        } else {
            Single.error(Throwable("activity isn't BaseFragmentActivity"))
        }
    }

    fun applyLook(
        activity: Activity,
        aiBaTryLookCameraCtrl: SimpleCameraCtrl,
        lookId: String
    ) {
        // The response id is mapped to the id the download recorded, and that mapped id is used
        // for the lookup.
        val downloadedLookId = AiBaImageCache.getLookIdForResponse(lookId)
        Log.d(TAG, "apply look with downloadedLookId: $downloadedLookId")

        if (activity is BaseFragmentActivity) {
            val session = activity.openDefaultSession()
            activity.addDisposable(
                Single
                    .wrap(PanelDataCenter.getLookItemAsync(downloadedLookId))
                    .observeOn(Schedulers.io())
                    // 结束时关闭session
                    .doFinally(Action(session::close))
                    .subscribe(object : Consumer<YMKPrimitiveData.PrimitiveResult> {
                        override fun accept(look: YMKPrimitiveData.PrimitiveResult) {
                            // 下载look的pattern
                            ChainableFuture.wrap(DownloadMakeupHelper.prefetchEffectResources(look))
                                // 用look获取ApplyEffectCtrl.EffectConfiguration
                                .transformAsync(object : AsyncFunction<YMKPrimitiveData.PrimitiveResult?, ApplyEffectCtrl.EffectConfiguration?> {
                                    // The prefetch result is ignored; the configuration is built
                                    // from the look already captured by accept.
                                    override fun apply(dummy: YMKPrimitiveData.PrimitiveResult?): ListenableFuture<ApplyEffectCtrl.EffectConfiguration?> {
                                        return BasePanelFragment.applyLook(
                                            aiBaTryLookCameraCtrl.getMakeupCameraController().getEffectCtrl().newConfigurationBuilder(),
                                            look
                                        )
                                    }
                                })
                                // 用ApplyEffectCtrl.EffectConfiguration去设置MakeupCameraController
                                .transformAsync(object : AsyncFunction<ApplyEffectCtrl.EffectConfiguration?, ApplyEffectCtrl.EffectConfiguration?> {
                                    override fun apply(effectConfig: ApplyEffectCtrl.EffectConfiguration?): ListenableFuture<ApplyEffectCtrl.EffectConfiguration?> {
                                        // only apply while the look is still the selected one
                                        return if (getFirstSelectedItem().lookId == lookId) {
                                            ChainableFuture.wrap(aiBaTryLookCameraCtrl.getMakeupCameraController().applyEffect(effectConfig!!))
                                        } else {
                                            Futures.immediateCancelledFuture<ApplyEffectCtrl.EffectConfiguration?>()
                                        }
                                    }
                                })
                                .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectConfiguration?> {
                                    override fun onSuccess(effectConfig: ApplyEffectCtrl.EffectConfiguration?) {
                                        onApplied(effectConfig)
                                    }

                                    private fun onApplied(effectConfig: ApplyEffectCtrl.EffectConfiguration?) {
                                        // A null configuration records nothing, so the current
                                        // look id and the look name on screen stay unchanged.
                                        if (effectConfig != null) {
                                            // 当妆容效果应用到底层Widget上，记录最近应用的look
                                            AiBaImageCache.setCurrentLookId(lookId)
                                            aiBaTryLookCameraCtrl.showLookName(PanelDataCenter.getLookName(effectConfig.look))
                                        }
                                    }

                                    override fun onFailure(t: Throwable) {
                                        Log.e(TAG, "apply look failed", t)
                                    }
                                })
                        }
                    }, LogErrorConsumer.INSTANCE)
            )
        }
    }

    fun downloadLook(
        activity: Activity,
        lookId: String,
        zipUrl: String,
        downloadProgressListener: DownloadProgressListener
    ): Single<String> {
        // The response look id is passed as the guid, and TemplateParsedListener later maps it to
        // the guid found in the parsed template.
        return DownloadMakeupHelper.DownloadParamsBuilder.forUrlAndGuid(zipUrl, lookId)
            .setResultConsumer(ProgressConsumer(activity, downloadProgressListener))
            .setParsingListener(TemplateParsedListener(lookId))
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .build()
            .downloadTemplate(true)
    }

    /**
     * Scans every item in order and returns the first position whose lookId matches, or -1 if none
     * does.
     */
    fun indexOfLook(lookId: String): Int {
        val itemCount: Int = itemCount
        for (i in 0 until itemCount) {
            if (getItem(i).lookId == lookId) return i
        }
        return -1
    }

    /**
     * The RecyclerView is held weakly so these callbacks do not keep it from being garbage
     * collected while a download is still running.
     */
    inner class LookLoadCallback(private val recyclerViewRef: WeakReference<RecyclerView>, private val lookId: String) : DownloadProgressListener {

        override fun onProgress(progress: Double) {
            // Progress is scaled to a percentage and truncated, e.g. 0.376 becomes 37; values
            // above 1.0 go past 100 and are ignored by updateProgress.
            findHolder()?.updateProgress((progress * 100).toInt())
        }

        override fun onComplete() {
            findHolder()?.setProgressVisible(false)
        }

        /**
         * The position is looked up again on every call, and the result is null once the view is
         * collected or the row has no holder at that moment, e.g. when it is off screen.
         */
        private fun findHolder(): LookViewHolder? {
            val current = recyclerViewRef.get()
            return current?.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }
    }

    companion object {
        private const val TAG = "AiBaTryLookAdapter"
    }
}
