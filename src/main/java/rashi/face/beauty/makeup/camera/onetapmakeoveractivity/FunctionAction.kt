/*
 * Adapts a Kotlin lambda to RxJava's Action, so run() invokes the lambda.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import io.reactivex.functions.Action

internal class FunctionAction(private val action: () -> Unit) : Action {
    override fun run() = action.invoke()
}
