/*
 * Rx Action run when the camera-ready stream ends: it sets the controller's focus flag to true,
 * then closes the waiting indicator.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.functions.Action

class CloseAfterSetupAction(
    val setupRunnable: SetupCameraRunnable) : Action {
    override fun run() {
        AiBaCameraCtrl.setFocusFlag(setupRunnable.ctrl, true)
        setupRunnable.ctrl.getWaitingIndicator().close()
    }

}
