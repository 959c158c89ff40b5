/*
 * Wraps a stop-camera call on the held controller as a Runnable so it can be scheduled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class CameraStopTask(val ctrl: AiBaCameraCtrl) : Runnable {

    override fun run() {
        AiBaCameraCtrl.stopCamera(ctrl)
    }
}
