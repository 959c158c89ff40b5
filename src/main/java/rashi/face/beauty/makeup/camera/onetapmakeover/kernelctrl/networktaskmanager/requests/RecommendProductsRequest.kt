/*
 * Builds the form request that sends an image URL for AI product recommendations, and supplies the
 * Gson converter that reads the reply as a ProductListResponse. Callers go through the two
 * JvmStatic members, which forward to one shared factory. createRequest only captures its
 * arguments. The HttpRequest itself is assembled each time the returned provider's get() runs, so
 * brand settings are read at that moment rather than when the provider was made.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests

import com.pf.common.utility.Exceptions
import com.google.gson.reflect.TypeToken
import com.pf.common.network.Converter
import com.pf.common.network.ValueProvider
import com.pf.common.utility.HttpRequest
import com.pf.common.utility.Log
import java.util.Objects
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ProductListResponse
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit

object RecommendProductsRequest {

    private var tag: String = "GetAIRecommendProducts"

    /**
     * Fixed value sent as upload_option on every request; nothing in this object reassigns it.
     */
    private var uploadOption :String = "take_photo"

    private val factory = RecommendProductsFactory()

    class RecommendProductsFactory {

        // A new GsonConverter is built on each read of this property, and the TypeToken subclass
        // below is what tells Gson the target type is ProductListResponse despite generic erasure.
        val responseParser: Converter<ProductListResponse>
            get() = Converter.GsonConverter(
                GsonBaseResponse.GSON,
                RecommendProductsResponseToken()
            )

        class RecommendProductsResponseToken : TypeToken<ProductListResponse>()

        fun createRequest(imageUrl: String,is_main_eyeshadow:Boolean): ValueProvider<HttpRequest> =
            RecommendProductsRequestSupplier(imageUrl,is_main_eyeshadow)

        class RecommendProductsRequestSupplier(private val imageUrl: String,private val is_main_eyeshadow:Boolean) : ValueProvider<HttpRequest> {

            override fun get(): HttpRequest {
                val request = HttpRequest(YMKNetworkAPI.getAiRecommendProductsUrl())
                try {
                    request.addFormField("imageUrl", imageUrl)
                    // The brand id is looked up when the request is built, so a provider created
                    // before the brand setting changes sends the newer id.
                    request.addFormField("brandId", ConsultationModeUnit.getBrandSetting().getBrandId())
                    request.addFormField("upload_option", uploadOption)
                    request.addFormField("redis", "true")
                    // Boolean.toString turns the flag into the literal text true or false for this
                    // field.
                    request.addFormField("maincoloreyeshadow",is_main_eyeshadow.toString())
                } catch (t: Throwable) {
                    // rethrow any failure as an unchecked exception
                    throw Objects.requireNonNull(Exceptions.propagate(t))
                }
                Log.d(tag, "GetAIRecommendProducts request url: " + request.buildUrl())
                return request
            }
        }
    }

    @JvmStatic
    fun createRequest(imageUrl: String,is_main_eyeshadow :Boolean): ValueProvider<HttpRequest> =
        factory.createRequest(imageUrl,is_main_eyeshadow)

    @JvmStatic
    val responseParser: Converter<ProductListResponse> get() = factory.responseParser

}
