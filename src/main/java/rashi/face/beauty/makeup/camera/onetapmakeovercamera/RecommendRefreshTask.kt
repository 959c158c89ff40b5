/*
 * Runnable wrapper that refreshes recommendations on the held recommend controller.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class RecommendRefreshTask(val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        AiRecommendCameraCtrl.refreshRecommend(ctrl)
    }
}
