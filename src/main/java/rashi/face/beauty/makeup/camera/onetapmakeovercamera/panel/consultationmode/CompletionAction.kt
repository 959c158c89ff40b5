/*
 * Calls the download listener's onComplete when run, which getLookOrDownload uses as its doFinally
 * step.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import io.reactivex.functions.Action

class CompletionAction(
    private val listener: AiBaTryLookAdapter.DownloadProgressListener
) : Action {
    override fun run() {
        listener.onComplete()
    }
}
