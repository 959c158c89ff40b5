/*
 * Connects the consultation look list to the edit view. When the fragment has an activity, it
 * installs an AiBaTryLookEditAdapter whose click trigger calls selectLook, but only for an item
 * that is not already selected. selectLook highlights and scrolls to the item, then gets the look
 * or downloads it. If the same item is still selected when the look arrives, it shows the look's
 * large image and asks the adapter to apply it to the photo. If the download fails while the
 * network is unavailable, the selection goes back to the cached current look and a dialog is
 * shown.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.content.DialogInterface
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.utility.Log
import java.lang.ref.WeakReference
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import ui.dialogs.AlertDialog

public class AiBaTryLookFragment : AiBaTryLookFragment2() {
    override fun setupLookAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        // With no activity attached, no adapter is created and the recycler view keeps whatever
        // adapter it had.
        if (activity != null) {
            aiBaTryLookAdapter = AiBaTryLookEditAdapter(activity!!, similarLooks)
            aiBaTryLookAdapter.setAllClickListeners(object : SelectableAdapter.Trigger {
                override fun onTrigger(sender: SelectableAdapter.SelectableViewHolder?): Boolean {
                    val first: Int = aiBaTryLookAdapter.firstSelectedPosition
                    // Tapping the item that is already selected does not trigger a second download
                    // or apply.
                    if (first != sender!!.adapterPosition) {
                        selectLook(sender.adapterPosition)
                    }
                    return true
                }
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    /* activated with AiBaTryLookAdapter */
    override fun selectLook(position: Int) {
        aiBaTryLookAdapter.selectSingle(position)
        val lookItem: AiBaTryLookAdapter.LookItem = aiBaTryLookAdapter.firstSelectedItem

        // Scroll the selected look into view
        RecyclerViewScrollUtils.scrollToPosition(aiBaTryLookRecyclerView, position);
        showLookIdDebug(lookItem.lookId)
        // The download subscription is held by baseSupport, so disposing that support drops its
        // result.
        baseSupport.addDisposable(
            (aiBaTryLookAdapter as AiBaTryLookEditAdapter).getLookOrDownload(
                activity!!,
                lookItem.lookId,
                lookItem.zipUrl,
                aiBaTryLookAdapter.LookLoadCallback(
                    WeakReference(aiBaTryLookRecyclerView),
                    lookItem.lookId
                )
            )
                .subscribe({ lookId: String? ->
                    if (!TextUtils.isEmpty(lookId) && activity != null
                        && aiBaTryLookAdapter.firstSelectedPosition == position) {
                        // Example: the user taps position 3 and then position 5 before look 3
                        // arrives. Look 3's result fails the position check, so only look 5's
                        // image is shown and only look 5 is applied.
                        Glide
                            .with(activity!!)
                            .load(lookItem.imageUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(largeLookImage)

                        // applyLookToPhoto checks the selection again, because the user may pick another
                        // look before this download finishes.
                        Log.d(TAG, "use look with lookId: $lookId")
                        (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLookToPhoto(activity!!, lookId!!)
                    }
                }, { error: Throwable? ->
                    Log.e(TAG, "use look error: ", error)
                    // Errors that happen while the network is up are only logged, and the failed
                    // item stays selected.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        // This restores the highlight to the look id last stored in
                        // AiBaImageCache, which is the look that was last applied or requested.
                        val index: Int = aiBaTryLookAdapter.indexOfLook(AiBaImageCache.getCurrentLookId())
                        aiBaTryLookAdapter.selectSingle(index)
                        AlertDialog.StyledBuilder(activity!!).useNoTitleStyle()
                            .setTitleRes(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok,
                                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                            .show()
                    }
                })
        )
    }

    /**
     * Adds nothing to the superclass behaviour; subscriptions are left to baseSupport.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "AiBaTryLookFragment"
    }
}
