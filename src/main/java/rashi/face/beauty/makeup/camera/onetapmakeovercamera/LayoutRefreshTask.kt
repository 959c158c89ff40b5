/*
 * Runnable wrapper that asks the held controller to refresh its layout.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class LayoutRefreshTask(val ctrl: AiBaCameraCtrl) : Runnable {

    override fun run() {
        ctrl.refreshLayout()
    }
}
