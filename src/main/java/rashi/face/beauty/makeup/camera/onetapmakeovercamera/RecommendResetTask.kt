/*
 * Resets makeup on the recommend controller, then posts to its handler a runnable that later
 * clears the focus-moving flag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

class RecommendResetTask(val ctrl: AiRecommendCameraCtrl) : Runnable {


    override fun run() {
        AiRecommendCameraCtrl.resetMakeup(ctrl)
        postMakeupOff()

    }

    private fun postMakeupOff() {
        AiRecommendCameraCtrl.getHandler(ctrl).post(RecommendMakeupOffRunnable)
    }
}
