/*
 * Builds a multipart upload of an image file to the AI upload endpoint, and supplies a converter
 * that reads the reply as a UrlResponse. It differs from the timestamped upload request in what it
 * signs: get() draws a new random nonce from RequestSigner on every call and signs the file name,
 * that nonce, region and ttl. ttl and region come from the brand settings at build time, and the
 * whole file is read into memory for the file part.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UrlResponse
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit

object UploadForAiRequest {

    private var tag : String ="UploadForAI"

    private val factory = UploadForAiFactory()

    class UploadForAiFactory {

        val responseParser: Converter<UrlResponse>
            get() = Converter.GsonConverter(
                GsonBaseResponse.GSON,
                UploadForAiResponseToken()
            )

        class UploadForAiResponseToken : TypeToken<UrlResponse>()

        fun createRequest(file: File): ValueProvider<HttpRequest> = UploadForAiRequestSupplier(file)

        class UploadForAiRequestSupplier(private val file: File) : ValueProvider<HttpRequest> {

            override fun get(): HttpRequest {
                // These are read when the request is built, so a change to the brand settings also
                // affects providers that already exist.
                val ttl = ConsultationModeUnit.getBrandSetting().getTtl()
                val region = ConsultationModeUnit.getBrandSetting().getRegion()
                val request = HttpRequest(YMKNetworkAPI.getUploadForAiUrl())
                request.setTag("multipart/form-data")
                // The nonce is generated once per get(), outside the try, so the same value goes
                // into both the signature and the nonce field. Building the request twice yields
                // two different nonces.
                val nonce: String = RequestSigner.randomNonce()
                try {
                    request.addFileParam("file", FileUtils.readFileToByteArray(file),
                        "application/octet-stream", file.getName())
                    request.addFormField("ttl", ttl)
                    // An empty region is left out of the form but is still passed to
                    // computeSignature.
                    if (!TextUtils.isEmpty(region)) {
                        request.addFormField("region", region)
                    }
                    request.addFormField("signature", RequestSigner.computeSignature(file.getName(),
                        nonce, region, ttl.toString()))
                    request.addFormField("nonce", nonce)
                } catch (t: Throwable) {
                    // rethrow any failure as an unchecked exception
                    throw Objects.requireNonNull(Exceptions.propagate(t))
                }
                Log.d(tag, "UploadForAI request url: " + request.buildUrl())
                return request
            }
        }
    }

    @JvmStatic
    fun createRequest(file: File): ValueProvider<HttpRequest> = factory.createRequest(file)

    @JvmStatic
    val responseParser: Converter<UrlResponse>
        get() = factory.responseParser
}
