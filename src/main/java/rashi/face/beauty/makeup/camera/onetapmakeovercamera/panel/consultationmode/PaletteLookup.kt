/*
 * Turns a palette id into the makeup params that PanelDataCenter stores under the HOLOGRAPHIC
 * lipstick type's id. It implements Guava's Function, so CacheLoader.from can wrap it as the
 * loader for each holder's palette cache.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.google.common.base.Function
import com.pf.ymk.model.YMKPrimitiveData
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter

// Loads the holographic palette info for a palette id
internal object PaletteLookup : Function<String, PatternRecord.MakeupParams> {
    fun lookupPalette(id: String): PatternRecord.MakeupParams {
        return PanelDataCenter.getMakeupParams(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getId(), id)
    }

    override fun apply(id: String): PatternRecord.MakeupParams = lookupPalette(id)
}
