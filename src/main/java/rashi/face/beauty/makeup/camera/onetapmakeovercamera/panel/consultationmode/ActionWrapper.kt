package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import io.reactivex.functions.Action

// Adapts a Kotlin function to an Rx Action.
internal class ActionWrapper(private val action: () -> Any?) : Action {
    /**
     * The function's result is dropped; anything it throws goes to Rx.
     */
    override fun run() {
        action.invoke()
    }
}
