/*
 * Error consumer for the panel's color and pattern loading chain; it logs under the panel's tag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("AIProductBasePanel", "getPatterns error.", throwable)
    }
}
