/*
 * Builds display names for a makeup SKU item. resolve looks up the SKU metadata for a beauty mode
 * and item guid, then fills in the item, product and brand names and the feature type. The item
 * name comes from the palette title. When that is empty, it falls back to a per-mode lookup in the
 * palette or pattern tables, or to the SKU's primary name. For the "Perfect" SKU, or an empty SKU
 * or item guid, only the metadata is filled and every string stays empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.text.TextUtils
import com.pf.ymk.model.BeautyMode
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase

class SkuItemLookup {

    class ResolvedSku(
            val metadata: SkuMetadata,
            val itemName: String,
            val productName: String,
            val brandName: String,
            val featureType: String) {
        companion object {
            /**
             * A ready-made result holding the default SKU and empty names.
             */
            @JvmField
            val DEFAULT = ResolvedSku(SkuManager2.DEFAULT_SKU, "", "", "", "")
        }
    }

    companion object Resolver {

        @JvmStatic
        fun resolve(beautyMode: BeautyMode, skuItemGuid: String): ResolvedSku {
            val skuMetadata = SkuManager.getInstance().findMetadataByName(beautyMode.featureType.toString(), skuItemGuid, SkuUnit2.whiteListSkus)
            val skuGuid = skuMetadata.skuGuid
            var metaFeatureType = ""
            var skuItemName = ""
            var skuProductName = ""
            var skuBrandName = ""

            // TextUtils.isEmpty also treats null as empty, so a null guid takes the empty-strings
            // path too.
            if ("Perfect" != skuGuid && !TextUtils.isEmpty(skuGuid)
                    && !TextUtils.isEmpty(skuItemGuid)
            ) {
                metaFeatureType = beautyMode.featureType.toString()
                val displayName = SkuManager2.getInstance().getPaletteTitle(skuGuid, skuItemGuid, SkuUnit2.isWhiteListed(skuGuid))
                // An empty or null palette title falls back to resolveSkuGuid, whose result
                // becomes the item name.
                skuItemName = if (TextUtils.isEmpty(displayName)) {
                    resolveSkuGuid(beautyMode, skuGuid, skuItemGuid)
                } else {
                    displayName
                }
                skuProductName = resolveDisplayName(skuMetadata)
                skuBrandName = skuMetadata.displayVendor
            }

            return ResolvedSku(skuMetadata, skuItemName, skuProductName, skuBrandName, metaFeatureType)
        }

        private fun resolveSkuGuid(featureType: BeautyMode, skuGuid: String, skuItemGuid: String): String {
            // Color products show the palette's color number and accessories show the localized
            // pattern name, so HAIR_DYE yields a color number and HAT a pattern name. Any other
            // mode asks SkuManager2 for the primary name.
            return when (featureType) {
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> {
                    resolveColorNumber(skuItemGuid)
                }

                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> {
                    resolveLocalizedName(skuItemGuid)
                }

                else -> {
                    val whiteListed = SkuUnit2.isWhiteListed(skuGuid)
                    SkuManager2.getInstance().getPrimaryName(skuGuid, skuItemGuid, whiteListed)
                }
            }
        }

        private fun resolveDisplayName(skuMetadata: SkuMetadata): String {
            val longName = skuMetadata.skuLongName
            // Prefers the long name, so an empty skuLongName yields skuName.
            return if (TextUtils.isEmpty(longName)) {
                skuMetadata.skuName
            } else {
                longName
            }
        }

        private fun resolveColorNumber(skuItemGuid: String): String {
            val info = PaletteInfoDao.getById(YmkDatabase.getReadableDb(), skuItemGuid)
            // A missing palette row yields an empty string instead of null.
            return info?.colorNumber ?: ""
        }

        private fun resolveLocalizedName(skuItemGuid: String): String {
            val patternInfo = PatternInfoDao.getById(YmkDatabase.getReadableDb(), skuItemGuid)
            return if (patternInfo != null) {
                // The pattern's name goes through LegacyXmlTemplate, and its localeText is
                // returned. A missing pattern row yields an empty string.
                val legacyXmlTemplate = PanelDataCenter.LegacyXmlTemplate(patternInfo.name)
                legacyXmlTemplate.localeText
            } else ""
        }
    }
}
