/*
 * Runnable wrapper that resets focus on the held controller when run.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class FocusResetTask(val ctrl: AiBaCameraCtrl) : Runnable {

    override fun run() {
        AiBaCameraCtrl.resetFocus(ctrl)
    }
}
