/*
 * Forwards camera autofocus movement to the live makeup controller: the focus-moving flag is set
 * when movement starts and cleared when it stops.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(start: Boolean, camera: Camera?) {
        Log.d("onAutoFocusMoving", start.toString())
        if (start) {
            LiveMakeupCtrl.setFocusMoving(true)
        } else {
            LiveMakeupCtrl.setFocusMoving(false)
        }
    }
}
