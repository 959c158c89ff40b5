/*
 * Models the JSON body of a product list reply, which Gson fills in through the GsonBaseResponse
 * base. It carries an error code and type, product entries, event maps, a session id and a Misc
 * block of colour and pattern lists. Every constructor parameter has a default, so Kotlin emits a
 * no-argument constructor that Gson can call, and absent keys leave empty strings, empty lists or
 * -1 instead of nulls.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName
import com.pf.common.json.TypeMarker
import java.util.Collections

@TypeMarker
class ProductListResponse(
    val errorCode: Int = -1,
    val errorType: String = "",
    private val errorMessage: String = "",
    val products: List<Product> = emptyList(),
    val countlyEvent: CountlyEvent = CountlyEvent(),
    val sessionId: String = "",
    val misc: Misc = Misc()
) : GsonBaseResponse() {

    /**
     * Each event is one flat string-to-string map, and nothing here fixes which keys appear.
     */
    @TypeMarker
    data class CountlyEvent(val events: List<Map<String, String>> = emptyList())

    /**
     * SerializedName ties each property to its snake_case JSON key, so renaming a Kotlin property
     * keeps the wire format, but editing an annotation changes it.
     */
    @TypeMarker
    data class Misc(
        @SerializedName("blush_colors") val blushColors: List<String> = emptyList(),
        @SerializedName("eyeshadow_colors") val eyeshadowColors: List<String> = emptyList(),
        @SerializedName("lipstick_colors") val lipstickColors: List<String> = emptyList(),
        @SerializedName("blush_pf_colors") val blushPfColors: List<String> = emptyList(),
        @SerializedName("eyeshadow_pf_colors") val eyeshadowPfColors: List<String> = emptyList(),
        @SerializedName("lipstick_pf_colors") val lipstickPfColors: List<String> = emptyList(),
        @SerializedName("lipstick_patterns") val lipstickPatterns: List<String> = emptyList()
    )

    /**
     * cropRule is the only var, so it can be changed after parsing, while all other fields stay as
     * read.
     */
    @TypeMarker
    data class Product(
        val skuType: String = "",
        val skuTypeXMLName: String = "",
        val productIcon: String = "",
        val brandName: String = "",
        val productName: String = "",
        val shadeName: String = "",
        val shopURL: String = "",
        val skuGUID: String = "",
        val skuItemGUID: String = "",
        val skuTypeCountlyName: String = "",
        val hexColorCodes: List<String> = Collections.emptyList(),
        var cropRule: String = "",
    )
}
