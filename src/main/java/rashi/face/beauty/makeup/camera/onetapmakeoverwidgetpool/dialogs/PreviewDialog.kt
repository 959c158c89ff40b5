/*
 * Shows a bitmap preview with OK and cancel buttons that notify an optional callback and then
 * close. showPreview sets the image and wires both buttons; dismiss drops the callback and the
 * image.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.BaseDialog

class PreviewDialog(activity: Activity) : BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {
    interface PreviewDialogCallback {
        fun onConfirm()
        fun onCancel()
    }

    private var callback: PreviewDialogCallback? = null

    /**
     * A null bitmap leaves the view empty; callback is read at click time, so setCallback may come
     * before or after this call.
     */
    fun showPreview(bitmap: Bitmap?) {
        (findViewById<View>(R.id.previewOriginal) as ImageView).setImageBitmap(bitmap)
        findViewById<View>(R.id.okButton)!!.setOnClickListener {
            callback?.onConfirm()
            dismiss()
        }
        findViewById<View>(R.id.cancelButton)!!.setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
    }

    fun setCallback(callback: PreviewDialogCallback) {
        this.callback = callback
    }

    /**
     * Drops the callback and the bitmap reference, so a later click before the next showPreview
     * reaches no callback.
     */
    override fun dismiss() {
        callback = null
        (findViewById<View>(R.id.previewOriginal) as ImageView).setImageBitmap(null)
        super.dismiss()
    }
}
