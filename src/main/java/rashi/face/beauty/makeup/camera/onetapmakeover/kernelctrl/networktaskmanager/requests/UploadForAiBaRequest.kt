/*
 * Builds a multipart upload of an image file for AI analysis, and supplies a converter that reads
 * the reply as a RecommendationResponse. createRequest only stores the file and a timestamp chosen
 * by the caller. The provider's get() reads ttl and region from the brand settings, reads the
 * whole file into memory, and signs the file name, timestamp, region and ttl through
 * RequestSigner. Because the timestamp is fixed when the provider is created, every get() on the
 * same provider sends the same timestamp.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.pf.common.utility.Exceptions
import com.google.gson.reflect.TypeToken
import com.pf.common.network.Converter
import com.pf.common.network.ValueProvider
import com.pf.common.utility.HttpRequest
import com.pf.common.utility.Log
import java.io.File
import java.util.Objects
import org.apache.commons.io.FileUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit

object UploadForAiBaRequest {

    private var TAG = "UploadForAIBA"

    private val factory = UploadForAiBaFactory()

    class UploadForAiBaFactory {

        val responseParser: Converter<RecommendationResponse>
            get() = Converter.GsonConverter(
                GsonBaseResponse.GSON,
                UploadForAiBaResponseToken()
            )

        class UploadForAiBaResponseToken : TypeToken<RecommendationResponse>()

        fun createRequest(file: File, timestamp: Long): ValueProvider<HttpRequest> =
            UploadForAiBaRequestSupplier(file, timestamp)

        class UploadForAiBaRequestSupplier(
            private val file: File,
            private val timestamp: Long
        ) : ValueProvider<HttpRequest> {

            override fun get(): HttpRequest {
                val ttl = ConsultationModeUnit.getBrandSetting().getTtl()
                val region = ConsultationModeUnit.getBrandSetting().getRegion()
                val request = HttpRequest(YMKNetworkAPI.getUploadForAiBaUrl())
                request.setTag("multipart/form-data")
                try {
                    // The file is read in full into a byte array on each get(). A missing or
                    // unreadable file raises an exception, which the catch below rethrows.
                    request.addFileParam(
                        "file", FileUtils.readFileToByteArray(file),
                        "application/octet-stream", file.name
                    )
                    request.addFormField("ttl", ttl)
                    // Region is sent only when it is non-empty. The signature below is computed
                    // from region in either case, so an empty region still goes into the signed
                    // input.
                    if (!TextUtils.isEmpty(region)) {
                        request.addFormField("region", region)
                    }
                    request.addFormField(
                        "signature",
                        RequestSigner.computeSignature(file.getName(), timestamp.toString(), region, ttl.toString())
                    )
                    // This field carries the same timestamp value that was signed above. Changing
                    // one without the other makes the two disagree.
                    request.addFormField("timestamp", timestamp)
                } catch (t: Throwable) {
                    // rethrow any failure as an unchecked exception
                    throw Objects.requireNonNull(Exceptions.propagate(t))
                }
                Log.d(TAG, "UploadForAIBA request url: " + request.buildUrl())
                return request
            }
        }
    }

    @JvmStatic
    fun createRequest(file: File, timestamp: Long): ValueProvider<HttpRequest> =
        factory.createRequest(file, timestamp)

    @JvmStatic
    val responseParser: Converter<RecommendationResponse>
        get() = factory.responseParser
}
