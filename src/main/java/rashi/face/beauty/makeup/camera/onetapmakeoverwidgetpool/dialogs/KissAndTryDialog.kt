/*
 * Shows a kiss-and-try notice whose OK button closes it, with a subtitle the caller switches
 * between new-look and new-color text.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) : BaseDialog(activity, R.layout.kiss_and_try_dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.kissAndTryOkButton)!!.setOnClickListener { dismiss() }
    }

    /**
     * true selects the new-look string and false the new-color string; the !! throws if the
     * subtitle view is not found.
     */
    fun updateSubtitle(isLook: Boolean) {
        val subtitleView: TextView = findViewById(R.id.kissAndTrySubtitle)!!
        if (isLook) {
            subtitleView.text = Globals.getInstance().getText(R.string.kiss_n_try_new_look)
        } else {
            subtitleView.text = Globals.getInstance().getText(R.string.kiss_n_try_new_color)
        }
    }
}
