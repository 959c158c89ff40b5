/*
 * Resets makeup on the controller, then posts to its handler a runnable that clears the
 * focus-moving flag after run returns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

class MakeupResetTask(val ctrl: AiBaCameraCtrl) : Runnable {


    override fun run() {
        AiBaCameraCtrl.resetMakeup(ctrl)
        postMakeupOff()

    }

    private fun postMakeupOff() {
        AiBaCameraCtrl.getHandler(ctrl).post(MakeupOffRunnable)
    }
}
