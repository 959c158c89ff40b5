/*
 * Rx mapping function that wraps each product list response, together with the fixed upload URL,
 * in a Single of a Kotlin pair with the URL first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.Single
import io.reactivex.functions.Function
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ProductListResponse

class UploadUrlMapper(val uploadUrl: String) : Function<Any, Any> {

    override fun apply(response: Any): Any {
        // Any input that is not a ProductListResponse makes the cast throw.
        return wrapWithUploadUrl(response as ProductListResponse)
    }

    fun wrapWithUploadUrl(response: ProductListResponse): Single<Pair<String, ProductListResponse>> {
        return Single.just(Pair(uploadUrl, response))
    }
}
