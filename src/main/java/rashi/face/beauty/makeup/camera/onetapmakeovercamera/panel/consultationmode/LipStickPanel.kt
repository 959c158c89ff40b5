/*
 * Applies lipstick colors to the camera without using the pattern adapter. The pattern id comes
 * from getPatternId, which asks PanelDataCenter for the selected product's pattern in original
 * mode and otherwise takes the repository's first lipstick pattern. applyColors wraps that id in a
 * look with pattern id ai_product and builds the colors. It then saves the first setting in
 * PanelDataCenter, applies the configuration and waits for it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import android.text.TextUtils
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

class LipStickPanel : AIProductBasePanel() {
    private var cache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode = BeautyMode.LIP_STICK

    protected override fun applyColors(originalMode: Boolean) {
        val colorCodes: List<String> =
            if (originalMode) PaletteRepository.appliedColorCodes(this.beautyMode)
            else PaletteRepository.recommendedColorCodes(this.beautyMode)

        if (!CollectionUtils.isEmpty(colorCodes)) {
            // An empty result from getPatternId is still used as the pattern id and as the look's
            // extra id.
            val test: String = this.getPatternId(originalMode)
            val look: ApplyEffectCtrl.LookSettings? =
                ApplyEffectCtrl.LookSettings.LookSettingsBuilder().setBeautyMode(this.beautyMode)
                    .setPatternId("ai_product")
                    .setExtraId(test).build()
            val colors: MutableList<YMKPrimitiveData.ColorData> = ArrayList<YMKPrimitiveData.ColorData>()

            for (colorCode in colorCodes) {
                val nonPrefixColorCode: String? = PaletteRepository.lastSixChars(colorCode)
                val colorData: YMKPrimitiveData.ColorData

                // Colors reused from colorMap keep their own palette name; only freshly converted
                // colors get the default lipstick palette name.
                if (originalMode && colorMap.keys.contains(nonPrefixColorCode)) {
                    colorData = colorMap[nonPrefixColorCode]!! as YMKPrimitiveData.ColorData
                } else {
                    colorData = PaletteRepository.toColor(this.beautyMode, colorCode)
                    colorData.setPaletteName(PaletteRepository.getDefaultPaletteName(this.beautyMode))
                }

                colors.add(colorData)
            }

            val ctrl: ApplyEffectCtrl = camera.cameraConfig.effectCtrl
            val modeBuilder: ApplyEffectCtrl.ConfigurationBuilder = ctrl.newModeBuilder(this.beautyMode)
                .setAllPatternIds(test)
                .setAllPaletteIds("ai_product")
                .setAllColors(colors)
                .setAllPayloads(PanelDataCenter.createPayload(look))
            // Saving happens before the effect is applied, so PanelDataCenter keeps this setting
            // whether or not applyEffect succeeds.
            val setting = modeBuilder.settingAt(0)
            PanelDataCenter.saveSetting(this.beautyMode, setting)
            val settings: ApplyEffectCtrl.EffectConfiguration? = modeBuilder.build()

            try {
                // This blocks until the effect is applied. Interruption and execution failures are
                // logged, and interruption is passed on to the thread.
                camera.cameraConfig.applyEffect(settings).get()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.e("LipStickPanel", "applyEffect interrupted", e)
            } catch (e: ExecutionException) {
                Log.e("LipStickPanel", "applyEffect failed", e)
            }
        }
    }

    /**
     * Both branches block the calling thread on an Rx single. In original mode, with a selected
     * product whose palette id is non-empty, the pattern for that palette id is fetched.
     * Otherwise, or with no selected item, it returns the first of the repository's lipstick
     * patterns, or an empty string when there are none.
     */
    fun getPatternId(originalMode: Boolean): String {
        if (originalMode) {
            val paletteId: String = productAdapter?.firstSelectedItem?.paletteId ?: ""
            if (!TextUtils.isEmpty(paletteId)) {
                val pattern: YMKPrimitiveData.Pattern = PanelDataCenter.getPatternAsync(paletteId).blockingGet()
                return pattern.patternId
            }
        }

        val patternIds: List<String>? = PaletteRepository.getPatterns(this.beautyMode).blockingGet()
        return if (!CollectionUtils.isEmpty(patternIds)) patternIds!![0] else ""
    }

    /**
     * Always false for this panel.
     */
    val isPaletteEnabled: Boolean
        get() = false

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.clearCache()
    }
}
