/*
 * Error consumer for the look-list load that casts its argument to Throwable and logs it under the
 * fragment's tag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal class PrepareErrorLogger : Consumer<Any?> {
    override fun accept(e: Any?) {
        logPrepareError(e as Throwable?)
    }

    fun logPrepareError(e: Throwable?) {
        Log.e("AiBaTryLookFragment", "prepare data error: ", e)
    }
}
