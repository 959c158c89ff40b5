/*
 * Builds a bare request to the warm-up endpoint and logs its URL. Unlike the other request objects
 * here, it offers no response converter, so callers get only the request provider. The factory
 * returns one shared supplier that holds no state, and each get() creates a new HttpRequest.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests

import com.pf.common.network.ValueProvider
import com.pf.common.utility.HttpRequest
import com.pf.common.utility.Log
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI

object WarmUpRequest {

    private var tag: String = "WarmUp"

    private val factory = WarmUpFactory()

    class WarmUpFactory {

        class WarmUpRequestSupplier : ValueProvider<HttpRequest> {

            override fun get(): HttpRequest {
                val request = HttpRequest(YMKNetworkAPI.getWarmUpUrl())
                Log.d(tag, "WarmUp request url: " + request.buildUrl())
                return request
            }

            companion object {

                val instance = WarmUpRequestSupplier()
            }
        }

        fun createRequest(): ValueProvider<HttpRequest> = WarmUpRequestSupplier.instance
    }

    @JvmStatic
    fun createRequest(): ValueProvider<HttpRequest> = factory.createRequest()
}
