/*
 * Stateless singleton Runnable that clears the live makeup focus-moving flag when run.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object MakeupOffRunnable : Runnable {

    override fun run() {
        LiveMakeupCtrl.setFocusMoving(false)
    }
}
