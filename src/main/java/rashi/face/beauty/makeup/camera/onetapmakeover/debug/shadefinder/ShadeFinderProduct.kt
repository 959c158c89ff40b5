/*
 * Pairs a SKU with one of its palettes under a ShadeFinderCategory and exposes the GUIDs of both.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder

import com.google.common.base.MoreObjects
import java.util.Objects
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils

class ShadeFinderProduct(
        skuMetadata: SkuMetadata,
        palette: ColorDescriptor,
        type: ShadeFinderUtils.ShadeFinderCategory) {

    /**
     * requireNonNull rejects null eagerly with a NullPointerException, on top of the non-null
     * checks Kotlin already makes on constructor parameters.
     */
    private var skuMetadata: SkuMetadata = Objects.requireNonNull<SkuMetadata>(skuMetadata)
    private var palette: ColorDescriptor = Objects.requireNonNull<ColorDescriptor>(palette)
    var type: ShadeFinderUtils.ShadeFinderCategory = Objects.requireNonNull<ShadeFinderUtils.ShadeFinderCategory>(type)
        private set

    fun getSkuGuid(): String {
        return skuMetadata.skuGuid
    }

    fun getPaletteGuid(): String {
        return palette.guid
    }

    /**
     * The palette GUID appears under the label SkuItemGuid, giving output shaped like
     * ShadeFinderProduct{SkuGuid=…, SkuItemGuid=…, Type=…}.
     */
    override fun toString(): String {
        return MoreObjects
                .toStringHelper("ShadeFinderProduct")
                .add("SkuGuid", getSkuGuid())
                .add("SkuItemGuid", getPaletteGuid())
                .add("Type", type)
                .toString()
    }
}
