/*
 * Reports the result of a foundation shade match. A builder, created with one Operation, collects
 * a match count, a skin-tone color code and up to five item guids, one for each shade direction;
 * send() writes them into params. bindCategoryGuid picks the setter from a ShadeFinderCategory,
 * and the event's init merges the params over the version map before calling addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry

import android.text.TextUtils
import com.pf.common.utility.Log
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils.ShadeFinderCategory

class YMKShadeFinderMatchedEvent private constructor(builder: ShadeFinderMatchedBuilder) : BaseEvent("YMK_ShadeFinder_Matched", "3") {

    enum class Operation(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        /**
         * Each builder writes exactly one operation value, for example "matched_show" for
         * MATCHED_SHOW.
         */
        fun putOperation(params: MutableMap<String, String>) {
            params["operation"] = value
        }
    }


    /**
     * The constructor is internal, so only this module can create builders; an empty guid means
     * that direction was never set.
     */
    class ShadeFinderMatchedBuilder internal constructor(private val operation: Operation) {
        val params: MutableMap<String,String> = HashMap()
        private var matchedCount = 0
        private var skintoneColorCode = ""

        private var coolerItemGuid = ""

        private var lighterItemGuid = ""

        private var recommendedItemGuid = ""

        private var darkerItemGuid = ""

        private var warmerItemGuid = ""

        fun setMatchedCount(matchedCount: Int): ShadeFinderMatchedBuilder {
            this.matchedCount = matchedCount
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): ShadeFinderMatchedBuilder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): ShadeFinderMatchedBuilder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): ShadeFinderMatchedBuilder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): ShadeFinderMatchedBuilder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): ShadeFinderMatchedBuilder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): ShadeFinderMatchedBuilder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        fun send() {
            operation.putOperation(this.params)
            params["feature"] = "foundation"
            // The count and color code are always sent, even at their defaults of "0" and an empty
            // string.
            params["shade_matched_num"] = matchedCount.toString()
            params["skintone_color_code"] = skintoneColorCode
            // Each guid key is added only when its guid is non-empty. For example, if only the
            // recommended and darker guids are set, those are the only two guid keys in params.
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }

            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }

            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }

            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            YMKShadeFinderMatchedEvent(this).send()
        }
    }

    companion object {

        /**
         * A category outside these five only logs a debug message and leaves the builder
         * unchanged. Binding the same category twice keeps the last guid.
         */
        fun bindCategoryGuid(builder: ShadeFinderMatchedBuilder, shadeFinderCategory: ShadeFinderCategory, skuItemGuid: String) {
            when (shadeFinderCategory) {

                ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)

                ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)

                ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)

                ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)

                ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                else -> Log.d("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }
    }
    /**
     * Builder params are written over the version map, so they win on any shared key.
     */
    init {
        val params = buildVersionMap()
        params.putAll(builder.params)
        addCommonParams(params)
    }
}
