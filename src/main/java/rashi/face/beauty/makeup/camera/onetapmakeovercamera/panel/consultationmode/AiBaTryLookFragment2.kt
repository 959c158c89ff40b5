/*
 * Shows a list of recommended looks, applies the selected one to a camera controller and shows its
 * image in a panel that slides sideways. onCreateView binds the views, and onActivityCreated gets
 * baseSupport and starts loadSimilarLooks. The look list is built on the io scheduler and comes
 * back on the main thread. The fragment then builds the adapter, picks the first look from the
 * arguments and sets up the panel toggle. Each selection downloads the look's zip and, if that row
 * is still selected, loads its image and applies it. setCameraCtrl must be called before any
 * download finishes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pf.common.utility.DisplayUtils
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.SimpleCameraCtrl
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import ui.dialogs.AlertDialog

open class AiBaTryLookFragment2 : Fragment() {
    /**
     * Set in onActivityCreated; both Rx subscriptions this fragment starts are handed to it
     * through addDisposable.
     */
    lateinit var baseSupport: BaseFragmentActivity.Support
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    /**
     * lateinit, assigned only through setCameraCtrl, and read by applyLook when a download
     * succeeds.
     */
    private lateinit var aiBaTryLookCameraCtrl: SimpleCameraCtrl
    private lateinit var rootView: View

    /**
     * The view the open and close animations move along translationX.
     */
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    lateinit var largeLookImage: ImageView
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View
    /**
     * Both animators are created only after the look list has loaded, in createToggleAnimations.
     */
    private lateinit var closeAnimation: ObjectAnimator
    private lateinit var openAnimation: ObjectAnimator



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity

        // Uses the host's support when it is a BaseFragmentActivity, otherwise wraps the activity
        // in a new Support.
        baseSupport = if (activity is BaseFragmentActivity) {
            activity.support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        // Called after baseSupport is assigned, because loadSimilarLooks registers its
        // subscription with it.
        loadSimilarLooks()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
       savedInstanceState: Bundle?
    ): View {
         // attachToRoot is false because the fragment returns the view and the framework attaches
         // it.
         rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout,
            container, false)

        aiBaTryLookRecyclerView = rootView.findViewById<RecyclerView>(R.id.aiBaTryLookRecyclerView)!!
        largeLookContainer = rootView.findViewById<View>(R.id.largeLookContainer)!!
        largeLook = rootView.findViewById<View>(R.id.largeLook)!!
        largeLookImage = rootView.findViewById<ImageView>(R.id.largeLookImage)!!
        openImageBtn = rootView.findViewById<View>(R.id.openImageBtn)!!
        closeImageBtn = rootView.findViewById<View>(R.id.closeImageBtn)!!
        return rootView
    }


    /**
     * Closing moves the container from 0 to -LARGE_LOOK_WIDTH pixels and opening moves it back.
     * For a width of 200 px, closing ends at translationX -200. The visibility of the two buttons
     * is the only record of whether the panel is open.
     */
    private fun createToggleAnimations() {
        closeAnimation = ObjectAnimator.ofFloat(
            largeLookContainer, "translationX",
            0f,
            -LARGE_LOOK_WIDTH.toFloat()
        )
        // The buttons swap only when closing ends, but as soon as opening starts.
        closeAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                openImageBtn.visibility = View.VISIBLE
                closeImageBtn.visibility = View.INVISIBLE
            }
        })
        closeAnimation.duration = 300

        openAnimation =
            ObjectAnimator.ofFloat(largeLookContainer, "translationX", -LARGE_LOOK_WIDTH.toFloat(), 0f)
        openAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                openImageBtn.visibility = View.INVISIBLE
                closeImageBtn.visibility = View.VISIBLE
            }
        })
        openAnimation.duration = 300
    }

    fun setCameraCtrl(cameraCtrl: SimpleCameraCtrl) {
        aiBaTryLookCameraCtrl = cameraCtrl
    }

    /**
     * Needs aiBaTryLookAdapter, which exists only after the look list has loaded.
     */
    fun isCurrentLookSelected(): Boolean {
        val currentSelectedLook =
            AiBaImageCache.getCurrentLookId()
        return currentSelectedLook == aiBaTryLookAdapter.getFirstSelectedItem()
            .lookId
    }

    /**
     * Any error from building the list goes to PrepareErrorLogger and nothing else is set up.
     */
    private fun loadSimilarLooks() {
        baseSupport.addDisposable(
            fetchSimilarLooks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<AiBaTryLookAdapter.LookItem>> { similarLooks ->
                    Log.d(TAG, "prepare data success: $similarLooks")
                    // The fragment may have detached while the list was built on the io thread. In
                    // that case the result is dropped.
                    if (activity == null) return@Consumer
                    // The adapter must exist before resolveInitialLook looks up positions in it.
                    setupLookAdapter(similarLooks)
                    resolveInitialLook()

                    createToggleAnimations()

                    // The listener is set after createToggleAnimations, so both lateinit animators
                    // are ready before a tap can start one.
                    largeLookContainer.setOnClickListener {
                        // A visible open button means the panel is closed, so the tap opens it.
                        if (openImageBtn.visibility == View.VISIBLE) {
                            openAnimation.start()
                        } else {
                            closeAnimation.start()
                        }
                    }
                }, PrepareErrorLogger())
        )
    }

    /**
     * The adapter is built only while an activity is attached.
     */
    open fun setupLookAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        val activity = activity
        if (activity != null) {
            aiBaTryLookAdapter = AiBaTryLookAdapter(activity, similarLooks)
            aiBaTryLookAdapter.setAllClickListeners(
                object : SelectableAdapter.Trigger {
                    override fun onTrigger(sender: SelectableAdapter.SelectableViewHolder): Boolean {
                        // Tapping the row that is already selected starts no new download. Every
                        // tap is reported as handled.
                        if (aiBaTryLookAdapter.firstSelectedPosition != sender.getAdapterPosition()) {
                            selectLook(sender.getAdapterPosition())
                        }
                        return true
                    }
                }
            )
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    /**
     * Falls back to position 0 when there are no arguments, no id, or an id the adapter does not
     * know. For example, an unknown id gives indexOfLook -1, so position 0 stays.
     */
    private fun resolveInitialLook() {
        val arg = arguments
        var initLook = 0
        if (arg != null) {
            if (arg.containsKey(AI_BA_TRY_LOOK_ID)) {
                val lookId = arg.getString(AI_BA_TRY_LOOK_ID)
                if (lookId != null) {
                    val lookPosition = aiBaTryLookAdapter.indexOfLook(lookId)
                    if (lookPosition >= 0) {
                        initLook = lookPosition
                    }
                }
            }
        }
        selectLook(initLook)
    }

    /**
     * Selects the row, scrolls to it and shows the debug id. It then downloads the look's zip,
     * reporting progress to a callback that holds the RecyclerView only weakly.
     */
    open fun selectLook(position: Int) {
        aiBaTryLookAdapter.selectSingle(position)
        val selectedLook = aiBaTryLookAdapter.getFirstSelectedItem()

        RecyclerViewScrollUtils.scrollToPosition(aiBaTryLookRecyclerView, position)
        showLookIdDebug(selectedLook.lookId)
        baseSupport.addDisposable(
            aiBaTryLookAdapter
                .downloadLook(activity!!, selectedLook.lookId, selectedLook.zipUrl,
                  aiBaTryLookAdapter.LookLoadCallback(
                        WeakReference(aiBaTryLookRecyclerView),
                      selectedLook.lookId
                  ) as AiBaTryLookAdapter.DownloadProgressListener)
                .subscribe(Consumer<String> { lookId ->
                    val activity = activity
                    // Drops stale results. If row 1 is picked and then row 3 before row 1's
                    // download ends, row 1's result fails the position check and is ignored. An
                    // empty look id is ignored too.
                    if (!TextUtils.isEmpty(lookId) && activity != null
                        && aiBaTryLookAdapter.firstSelectedPosition == position) {
                        Glide.with(activity!!)
                            .load(selectedLook.imageUrl)
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                            .into(largeLookImage)
                        Log.d(TAG, "use look with lookId: $lookId")

                        // Applied only after the large image load has been queued, and only for
                        // the row that is still selected.
                        aiBaTryLookAdapter.applyLook(
                            activity!!, aiBaTryLookCameraCtrl,
                            lookId
                        )
                    }
                }, Consumer<Throwable> { e ->
                    Log.e(TAG, "use look error: ", e)
                    // When offline, the selection goes back to the look matching
                    // AiBaImageCache.getCurrentLookId() and a dialog is shown. Any other error
                    // is only logged.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        val lookIndex = aiBaTryLookAdapter
                            .indexOfLook(AiBaImageCache.getCurrentLookId())
                        aiBaTryLookAdapter.selectSingle(lookIndex)
                        AlertDialog.StyledBuilder(activity!!)
                            .useDefaultStyle().setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, DismissDialogListener)
                            .show()
                    }
                })
        )
    }

    /**
     * Shows nothing unless the test config's SKU debug flag is on.
     */
    fun showLookIdDebug(lookId: String) {
        if (!TestConfigHelper.getInstance().isShowSkuDebugInfo) {
            return
        }
        val debugView = rootView.findViewById<TextView>(R.id.debugMessage)!!
        debugView.visibility = View.VISIBLE
        debugView.text = "Look id: $lookId"
    }

    /**
     * The loader runs on whatever scheduler subscribes, which is the io scheduler in
     * loadSimilarLooks.
     */
    private fun fetchSimilarLooks(): Single<List<AiBaTryLookAdapter.LookItem>> {
        return Single.fromCallable(SimilarLooksLoader())
    }

    companion object {
        /**
         * Read once when the companion object is initialized, in pixels.
         */
        private val LARGE_LOOK_WIDTH = DisplayUtils.getDimensionPixelSize(R.dimen.t95dp)
        private const val TAG = "AiBaTryLookFragment"
        /**
         * Argument key for the id of the look to select first.
         */
        private const val AI_BA_TRY_LOOK_ID = "AI_BA_TRY_LOOK_ID"
    }
}
