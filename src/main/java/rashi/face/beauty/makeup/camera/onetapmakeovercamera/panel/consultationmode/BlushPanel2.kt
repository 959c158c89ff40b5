/*
 * Applies blush colors from the palette repository to the camera. applyColors picks either the
 * applied or the recommended color codes, converts each to color data, and combines them with the
 * pattern selected in the pattern adapter into a blush effect configuration. It then applies that
 * configuration and waits for it to finish. The pattern is made sure to be downloaded before the
 * configuration is built, and the panel clears its cache when its view is destroyed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutionException
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AIProductBasePanel.PaletteRepository

class BlushPanel2 : AIProductBasePanel() {
    private var cache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode = BeautyMode.BLUSH

    protected override fun applyColors(originalMode: Boolean) {
        val colorCodes: List<String> = if (originalMode)
            PaletteRepository.appliedColorCodes(this.beautyMode)
        else
            PaletteRepository.recommendedColorCodes(this.beautyMode)
        // An empty or null code list leaves the camera unchanged. So does a pattern adapter whose
        // first selected position, or -1 when it has none, is not reported as selected.
        if (!CollectionUtils.isEmpty(colorCodes)) {
            val pos: Int = patternAdapter?.firstSelectedPosition ?: -1
            val selected: Boolean? = patternAdapter?.isSelected(pos)
            if (selected!!) {
                val mappedColors: MutableList<YMKPrimitiveData.ColorData> = ArrayList<YMKPrimitiveData.ColorData>()

                for (code in colorCodes) {
                    mappedColors.add(PaletteRepository.toColor(this.beautyMode, code))
                }

                val pattern: YMKPrimitiveData.Pattern? = patternAdapter?.firstSelectedItem?.pattern
                var patternId: String? = null
                // Without a selected pattern or its id nothing is applied, even though the colors
                // have already been converted.
                if (pattern == null) {
                    return
                }

                patternId = pattern?.patternId
                if (patternId == null) {
                    return
                }

                PanelDataCenter.ensurePatternDownloaded(this.beautyMode, patternId)
                // Every setting of the blush mode gets the one pattern id, the fixed palette id
                // ai_product and the converted colors, in the order of the codes.
                val settings: ApplyEffectCtrl.EffectConfiguration? = camera.cameraConfig.effectCtrl
                    .newModeBuilder(this.beautyMode)
                    .setAllPatternIds(patternId)
                    .setAllPaletteIds("ai_product")
                    .setAllColors(mappedColors)
                    .build()
                try {
                    // This blocks until the effect is applied. Interruption restores the thread's
                    // interrupt status; an execution failure is logged.
                    camera.cameraConfig.applyEffect(settings).get()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                } catch (e: ExecutionException) {
                    Log.e("BlushPanel2", "applyEffect failed", e)
                }
            }
        }
    }

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.clearCache()
    }
}
