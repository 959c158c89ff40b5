/*
 * Forwards download progress pairs to a download listener on the UI thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.app.Activity
import com.pf.common.network.Pair2.ProgressPair
import io.reactivex.functions.Consumer

class ProgressConsumer(
    val activity: Activity, val listener: AiBaTryLookAdapter.DownloadProgressListener
) : Consumer<ProgressPair> {
    override fun accept(t: ProgressPair?) {
        consume(t)
    }

    private fun consume(pair: ProgressPair?) {
        // A null pair is dropped, so no progress update is posted for it.
        val pp = pair ?: return
        val progress = pp.doubleValue
        // The listener is run on the UI thread because it touches the row's views.
        activity.runOnUiThread(ProgressRunnable(progress, this))
    }
}
