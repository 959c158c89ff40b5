/*
 * Applies eye shadow colors to the camera and records them in PanelDataCenter. applyColors picks
 * applied or recommended color codes and resolves each to color data, reusing colorMap entries in
 * original mode. It combines them with the selected pattern into a configuration whose payload
 * comes from createEffect. The first setting of that configuration is saved with
 * PanelDataCenter.saveSetting before the configuration is built and applied, and the call waits
 * for the apply to finish.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.MakeupSettingList
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutionException
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AIProductBasePanel.PaletteRepository

class EyeShadowPanel3 : AIProductBasePanel() {
    private var cache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode = BeautyMode.EYE_SHADOW

    protected override fun applyColors(originalMode: Boolean) {
        val colorCodes: List<String> = if (originalMode)
            PaletteRepository.appliedColorCodes(this.beautyMode)
        else
            PaletteRepository.recommendedColorCodes(this.beautyMode)


        // Nothing happens unless there are color codes, the pattern adapter's first selected
        // position is reported as selected, and that item has a pattern with a non-null id.
        if (!CollectionUtils.isEmpty(colorCodes)) {
            val pos: Int = patternAdapter?.firstSelectedPosition ?: -1
            val selected: Boolean? = patternAdapter?.isSelected(pos)
            if (selected!!) {
                val pattern: YMKPrimitiveData.Pattern? = patternAdapter?.firstSelectedItem?.pattern
                if (pattern != null) {
                    val patternId: String? = pattern?.patternId
                    if (patternId != null) {
                        val colors: MutableList<YMKPrimitiveData.ColorData> = ArrayList<YMKPrimitiveData.ColorData>()

                        for (code in colorCodes) {
                            // In original mode, a code whose last six characters key an entry in
                            // colorMap reuses that entry. Other codes, and every code in
                            // recommended mode, are converted by the repository.
                            val nonPrefixColorCode: String? = PaletteRepository.lastSixChars(code)
                            val colorData: YMKPrimitiveData.ColorData

                            if (originalMode && colorMap.keys.contains(nonPrefixColorCode)) {
                                colorData = colorMap[nonPrefixColorCode]!! as YMKPrimitiveData.ColorData
                            } else {
                                colorData = PaletteRepository.toColor(this.beautyMode, code)
                            }
                            // The default eye shadow palette name is set on every color, including
                            // the objects taken from colorMap, so those map entries are changed
                            // too.
                            colorData.setPaletteName(PaletteRepository.getDefaultPaletteName(this.beautyMode))

                            colors.add(colorData)
                        }

                        val ctrl: ApplyEffectCtrl = camera.cameraConfig.effectCtrl
                        val modeBuilder: ApplyEffectCtrl.ConfigurationBuilder = ctrl.newModeBuilder(this.beautyMode)
                            .setAllPatternIds(patternId)
                            .setAllPaletteIds("ai_product")
                            .setAllColors(colors)
                            .setAllPayloads(createEffect(patternId, "ai_product", colors))
                        // The setting at index 0 is saved before build, so the stored setting
                        // reflects this configuration even if the apply below fails.
                        val setting = modeBuilder.settingAt(0)
                        PanelDataCenter.saveSetting(this.beautyMode, setting)
                        val settings: ApplyEffectCtrl.EffectConfiguration? = modeBuilder.build()

                        try {
                            // This blocks until the effect is applied. Interruption keeps the
                            // thread's interrupt status and execution failures are logged.
                            camera.cameraConfig.applyEffect(settings).get()
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            Log.w("EyeShadowPanel3", "applyEffect interrupted", e)
                        } catch (e: ExecutionException) {
                            Log.e("EyeShadowPanel3", "applyEffect failed", e)
                        }
                    }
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

    companion object {
        fun createEffect(
            patternId: String,
            paletteId: String,
            paletteColors: List<YMKPrimitiveData.ColorData>
        ): Any? {
            // Builds one region setting per color, at index i with that single color; for three
            // colors the settings hold indices 0, 1 and 2. The look's pattern id is given the
            // paletteId argument, which is ai_product when called from applyColors, and its mode
            // is always eye shadow.
            val settings: MutableList<MakeupSettingList.MakeupSetting> = ArrayList<MakeupSettingList.MakeupSetting>()
            var i: Int = 0
            val n: Int = paletteColors.size
            while (i < n) {
                settings.add(MakeupSettingList.MakeupSetting(patternId, paletteId, 0, i, listOf(paletteColors.get(i))))
                ++i
            }

            return PanelDataCenter.getLookParams(ApplyEffectCtrl.LookSettings.LookSettingsBuilder().setFaceArtRegions(settings)
                .setPatternId(paletteId).setBeautyMode(BeautyMode.EYE_SHADOW).build())
        }
    }
}
