/*
 * Rx consumer that ignores the value and posts PostSetupRunnable to the controller's handler.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.functions.Consumer

class SetupResultConsumer(
    val setupRunnable: SetupCameraRunnable) : Consumer<Any> {
    override fun accept(o: Any?) {
        AiBaCameraCtrl.getHandler(setupRunnable.ctrl).post(PostSetupRunnable(this))
    }
}
