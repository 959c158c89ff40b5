/*
 * Builds a subscription-popup event from a purchase result, an optional purchase id and a source
 * string kept in the companion object. The source is shared by every later send until setSource
 * changes it, and stays null if setSource is never called. send() copies all three values into
 * params, and init layers them over the version map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry

class PopupSubscribeEvent(builder: PopupSubscribeBuilder) : BaseEvent("YMK_Popup_Subscribe", "2") {
    class PopupSubscribeBuilder internal constructor(private val purchaseSuccess: String, private val purchaseId: String?) {
        val  params: MutableMap<String,String?> = HashMap()

        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            params["source"] = source
            PopupSubscribeEvent(this).send()
        }
    }

    companion object {
        private var source: String? = null

        @JvmStatic
        fun setSource(source: String) {
            this.source = source
        }
    }
    init {
        // The copy widens the value type to nullable so the null purchase id and source fit.
        val params: MutableMap<String, String?> = HashMap(buildVersionMap())
        params.putAll(builder.params)
        // Null values are dropped by addCommonParams.
        @Suppress("UNCHECKED_CAST")
        addCommonParams(params as MutableMap<String, String>)
    }
}
