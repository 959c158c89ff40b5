/*
 * Builds a request to the store details endpoint carrying one storeId form field, and supplies a
 * converter that reads the reply as a DeviceInfoResponse. The object's JvmStatic members delegate
 * to a single private factory. createRequest wraps the id in a supplier whose get() makes a new
 * request on every call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.Converter
import com.pf.common.network.ValueProvider
import com.pf.common.utility.HttpRequest
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse

object StoreDetailsRequest {

    private val factory = StoreDetailsFactory()

    class StoreDetailsFactory {

        val responseParser: Converter<DeviceInfoResponse>
            get() = Converter.GsonConverter(
                GsonBaseResponse.GSON,
                StoreDetailsResponseToken()
            )

        class StoreDetailsResponseToken : TypeToken<DeviceInfoResponse>()

        fun createRequest(storeId: String): ValueProvider<HttpRequest> =
            StoreDetailsRequestSupplier(storeId)

        class StoreDetailsRequestSupplier(private val storeId: String) : ValueProvider<HttpRequest> {

            // Unlike the other request builders in this package, this one has no try/catch and no
            // logging, so any exception from addFormField reaches the caller unchanged.
            override fun get(): HttpRequest = HttpRequest(YMKNetworkAPI.getStoreDetailsUrl()).apply {
                addFormField("storeId", storeId)
            }
        }
    }

    @JvmStatic
    fun createRequest(storeId: String): ValueProvider<HttpRequest> = factory.createRequest(storeId)

    @JvmStatic
    val responseParser: Converter<DeviceInfoResponse>
        get() = factory.responseParser
}
