/*
 * Holds one palette color of a SKU together with a mutable order and distance. The @Transient
 * constructor fields become transient JVM fields, so serializers that skip transient fields see
 * only order and distance. @Volatile makes writes to those two fields visible across threads, and
 * toString reports the palette GUID rather than the whole descriptor.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder

import android.support.annotation.ColorInt
import com.google.common.base.MoreObjects
import android.support.annotation.Keep
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata

@Keep
class PaletteData(@Transient val skuMetadata: SkuMetadata, @Transient val palette: ColorDescriptor, @Transient val index: Int, @Transient @ColorInt val color: Int) {

    @Volatile
    var order: Int = 0
        private set

    @Volatile
    var distance = 0f

    override fun toString(): String {
        return MoreObjects
                .toStringHelper("PaletteData")
                .add("palette", palette.guid)
                .add("index", index)
                .add("color", color)
                .add("order", order)
                .add("distance", distance)
                .toString()
    }
}
