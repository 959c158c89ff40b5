/*
 * Builds a request with no parameters for the server timestamp endpoint, and supplies the
 * converter that parses the reply as a TimestampResponse. The JvmStatic members forward to one
 * private factory, which always hands back the same shared supplier. Each get() on that supplier
 * still creates a fresh HttpRequest and logs its URL.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.Converter
import com.pf.common.network.ValueProvider
import com.pf.common.utility.HttpRequest
import com.pf.common.utility.Log
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TimestampResponse

object ServerTimestampRequest {

    private val factory = ServerTimestampFactory()

    class ServerTimestampFactory {

        // Each access builds a new converter, and the token type below binds it to
        // TimestampResponse.
        val responseParser: Converter<TimestampResponse>
            get() = Converter.GsonConverter(
                GsonBaseResponse.GSON,
                ServerTimestampResponseToken()
            )

        class ServerTimestampResponseToken : TypeToken<TimestampResponse>()

        fun createRequest(): ValueProvider<HttpRequest> = ServerTimestampRequestSupplier.instance

        // It holds no fields, which is why the single companion instance can be handed to every
        // caller.
        class ServerTimestampRequestSupplier : ValueProvider<HttpRequest> {

            override fun get(): HttpRequest {
                val request = HttpRequest(YMKNetworkAPI.getServerTimestampUrl())
                Log.d("GetServerTimestamp", "GetServerTimestamp request url: " + request.buildUrl())
                return request
            }

            companion object {

                val instance = ServerTimestampRequestSupplier()
            }
        }
    }

    @JvmStatic
    fun createRequest(): ValueProvider<HttpRequest> = factory.createRequest()

    @JvmStatic
    val responseParser: Converter<TimestampResponse>
        get() = factory.responseParser
}
