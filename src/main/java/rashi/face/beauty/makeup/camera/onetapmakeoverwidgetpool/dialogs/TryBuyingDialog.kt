/*
 * Shows a dialog with a description and a subscribe button over a transparent window background.
 * Callers set the description and the subscribe listener on the instance, and onCreate fills in
 * the text and wires both buttons. Either button dismisses the dialog, and subscribe then forwards
 * the click. A lifecycle watcher on the host activity can swap the window animation after
 * construction.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.pf.common.android.ActivityLifecycleWatcher
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.BaseDialog
import w.AutoResizeTextView

class TryBuyingDialog(activity: Activity) : BaseDialog(activity, R.layout.dialog_try_buying) {
    /**
     * Read only in onCreate, so setDescription must be called before the dialog is first shown; if
     * it stays null the text is empty.
     */
    private var message: String? = null
    /**
     * Read at click time, so it can be set any time before the tap. If it is null, subscribe only
     * dismisses.
     */
    private var subscribeClickListener: View.OnClickListener? = null

    private val watcher: ActivityLifecycleWatcher

    init {
        window?.apply {
            setWindowAnimations(R.style.WindowSlideAnimation)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Once the watcher reports onCreated, this replaces the slide animation set above.
        watcher = object : ActivityLifecycleWatcher(activity) {
            override fun onCreated(savedInstanceState: Bundle?) {
                window?.setWindowAnimations(R.style.SharePageDialogAnimation)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The whole chain is skipped if contentView or its context is null.
        contentView?.animation = AnimationUtils.loadAnimation(contentView?.context?.applicationContext, R.anim.slide_in_bottom)
        contentView?.findViewById<TextView>(R.id.tryDescription)?.text = message
        bindButtons()
    }

    private fun bindButtons() {
        // The `!!` throws if the layout lacks this button id.
        findViewById<AutoResizeTextView>(R.id.trySubscribeBtn)!!.setOnClickListener {
            // Dismiss happens first, so the listener runs while the dialog is already closing.
            dismiss()
            subscribeClickListener?.onClick(it)
        }
        findViewById<ImageView>(R.id.tryCloseBtn)!!.setOnClickListener {
            dismiss()
        }
    }

    fun setOnSubscribeClickListener(subscribeClick: View.OnClickListener) {
        subscribeClickListener = subscribeClick
    }

    fun setDescription(msg: String) {
        message = msg
    }
}
