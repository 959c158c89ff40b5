/*
 * Runnable wrapper that refreshes the recommend controller's layout when run.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class RecommendLayoutTask(val ctrl: AiRecommendCameraCtrl) : Runnable {

    override fun run() {
        ctrl.refreshLayout()
    }
}
