/*
 * Rx mapping function that pairs each bitmap with the JPEG export format.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import android.graphics.Bitmap
import android.util.Pair
import io.reactivex.functions.Function
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter

internal object PairWithExporterFunction : Function<Any, Any> {
    override fun apply(bitmap: Any): Any {
        // The input must be a Bitmap; any other type makes the cast throw ClassCastException.
        return pairWithExporter(bitmap as Bitmap)
    }

    fun pairWithExporter(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportFormat> {
        return Pair.create(bitmap, Exporter.ExportFormat.JPEG)
    }
}
