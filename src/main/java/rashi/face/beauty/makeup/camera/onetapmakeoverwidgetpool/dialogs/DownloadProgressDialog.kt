/*
 * Shows a progress bar and message during a download, and the back key cannot close it; callers
 * set the maximum, then push progress, and with autoHide the dialog hides itself once progress
 * reaches that maximum.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.BaseDialog

class DownloadProgressDialog(activity: Activity, autoHide: Boolean, resId: Int) : BaseDialog(activity, resId) {
    private val autoHide: Boolean
    private val messageText: TextView
    private val progressBar: ProgressBar

    init {
        this.autoHide = autoHide
        messageText = findViewById<TextView>(R.id.download_text)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
    }

    /**
     * Returning true for the back key consumes it, so back never closes this dialog; other keys
     * get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    fun setMessage(resId: Int) {
        messageText.setText(resId)
    }

    fun updateProgress(progress: Int) {
        progressBar.progress = progress
        // Compares against the bar's current max, so set the maximum first.
        if (autoHide && progress == progressBar.max) {
            hide()
        }
    }

    fun setMaxProgress(max: Int) {
        progressBar.max = max
    }
}
