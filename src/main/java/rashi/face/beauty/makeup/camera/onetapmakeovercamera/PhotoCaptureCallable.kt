/*
 * Produces the final photo bitmap from a pre-processed camera frame, after logging the take-photo
 * event type and notifying consultation mode.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import android.graphics.Bitmap
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.util.concurrent.Callable
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit

class PhotoCaptureCallable(val input: LiveMakeupCtrl.PreProcessedImage?) : Callable<Bitmap> {
    override fun call(): Bitmap? {
        return captureProcessedBitmap()
    }

    fun captureProcessedBitmap(): Bitmap? {
        // Event log
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.onTakePhoto()
        // A null input, a missing bitmap or a recycled bitmap aborts with
        // PreProcessedImageException, although the event calls above have already run.
        if (input == null || input.bitmap == null || input.bitmap.isRecycled) {
            throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")
        }

        var outBitmap: Bitmap? = AiRecommendCameraCtrl.createBitmap(input)
        // When the main bitmap creation returns null, a fallback creation is tried, and its result
        // is returned even if it is null.
        if (null == outBitmap) {
            outBitmap = AiRecommendCameraCtrl.createFallbackBitmap(input)
        }

        return outBitmap
    }
}
