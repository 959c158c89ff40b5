/*
 * Shows the kiss-and-try dialog over an activity, setting its subtitle from the first-time flag
 * before showing it; nothing is shown when the activity's hangup filter check does not pass.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit

import android.app.Activity
import com.pf.common.utility.HangupFilters
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.KissAndTryDialog

class DialogLauncher {

    companion object {
        @JvmStatic
        fun showDialog(activity: Activity, isFirstTime: Boolean) {
            if (!HangupFilters.forActivity(activity).pass()) {
                return
            }
            val kissAndTryDialog = KissAndTryDialog(activity)
            kissAndTryDialog.updateSubtitle(isFirstTime)
            kissAndTryDialog.show()
        }
    }

}
