/*
 * Builds the live makeup filter. It first probes the GPU with an offscreen render, and the pass or
 * fail result becomes the quality flag passed to the filter's constructor. A worker thread count
 * is also chosen from the OS version. Separately, the class holds a fixed two-way table from
 * develop-setting colour filter types to portrait effect modes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter;

import android.graphics.Bitmap;
import android.os.Build;

import com.torletro.clgpuimage.CLCheckGPUQualityFilter;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.IBeautyFilter2;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.PixelBuffer;
import com.google.common.collect.ImmutableBiMap;
import com.pf.makeupcam.camera.EyeModel;

import java.util.Map;

import javax.microedition.khronos.egl.EGL10;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.DevelopSetting;

public class MakeupFilterFactory {

    public static CLMakeupLiveFilter createMakeupFilter() {
        // The first argument comes from isGpuQualityOk, which does a full offscreen render each
        // time it runs, so every filter creation repeats that probe; the remaining numeric
        // arguments are passed as fixed values.
        CLMakeupLiveFilter filter = new CLMakeupLiveFilter(
            isGpuQualityOk(),
            1,
            900,
            600,
            2,
            EyeModel.anchorPoints,
            200,
            200,
            300,
            300,
            CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE,
            chooseThreadCount()
        );
        // Callers receive the filter with OBJECT3D_WARP already enabled, with -1 passed as the
        // second argument as it stands.
        filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D_WARP, -1, true);
        return filter;
    }

    private static int chooseThreadCount() {
        // Devices below Lollipop (API 21) get 2 threads and later ones get 4; for example API 19
        // gives 2, while API 21 and above give 4.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 2 : 4;
    }

    // Renders a reference bitmap offscreen and checks the GPU's byte-to-float mapping on the result
    private static boolean isGpuQualityOk() {
        Bitmap bitmap = CLCheckGPUQualityFilter.createMappingBitmap(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        final CLCheckGPUQualityFilter filter = new CLCheckGPUQualityFilter(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        FilterRenderer filterRenderer = new FilterRenderer(filter);
        // Normal rotation with both flip flags false keeps the output in the same orientation as
        // the reference bitmap.
        filterRenderer.setRotation(Rotation.NORMAL, false, false);
        // The pixel buffer is sized exactly to the reference bitmap and shares no EGL context, so
        // the probe renders in its own context.
        PixelBuffer offscreenRenderer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight(), EGL10.EGL_NO_CONTEXT);
        offscreenRenderer.setRenderer(filterRenderer);
        filterRenderer.setImageBitmap(bitmap, false);
        // The rendered result is read back into a bitmap before any GL objects are torn down. The
        // filter, the uploaded image and the pixel buffer are then destroyed in that order, and
        // only the read-back bitmap is checked.
        Bitmap block = offscreenRenderer.getBitmap();
        filter.destroy();
        filterRenderer.deleteImage();
        offscreenRenderer.destroy();
        return CLCheckGPUQualityFilter.checkMappingBitmap(block);
    }

    /**
     * The table is built once. ImmutableBiMap throws IllegalArgumentException at build time on a
     * duplicate key or a duplicate value, so each setting type maps to a distinct effect mode. The
     * field is typed as a plain Map, and a lookup of any unlisted setting type returns null.
     */
    public static final Map<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode> effectModeMap =
            ImmutableBiMap.<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode>builder()
                    .put(DevelopSetting.GPUImageFilterParamType.CLCandyColor, IBeautyFilter2.EffectMode.PORTRAIT_CANDY)
                    .put(DevelopSetting.GPUImageFilterParamType.CLAestheticColor, IBeautyFilter2.EffectMode.PORTRAIT_AESTHETIC)
                    .put(DevelopSetting.GPUImageFilterParamType.CLGentleColor, IBeautyFilter2.EffectMode.PORTRAIT_GENTLE)
                    .put(DevelopSetting.GPUImageFilterParamType.CLCoolColor, IBeautyFilter2.EffectMode.PORTRAIT_COOL)
                    .put(DevelopSetting.GPUImageFilterParamType.CLRetroColor, IBeautyFilter2.EffectMode.PORTRAIT_RETRO)
                    .put(DevelopSetting.GPUImageFilterParamType.CLForestColor, IBeautyFilter2.EffectMode.PORTRAIT_FOREST)
                    .put(DevelopSetting.GPUImageFilterParamType.CLFreshColor, IBeautyFilter2.EffectMode.PORTRAIT_FRESH)
                    .put(DevelopSetting.GPUImageFilterParamType.CLElegantColor, IBeautyFilter2.EffectMode.PORTRAIT_ELEGANT)
                    .put(DevelopSetting.GPUImageFilterParamType.CLSoftlightColor, IBeautyFilter2.EffectMode.PORTRAIT_SOFTLIGHT)
                    .put(DevelopSetting.GPUImageFilterParamType.CLVintageColor, IBeautyFilter2.EffectMode.PORTRAIT_VINTAGE)
                    .put(DevelopSetting.GPUImageFilterParamType.CLBlackWhiteColor, IBeautyFilter2.EffectMode.PORTRAIT_BLACK_WHITE)
                    .put(DevelopSetting.GPUImageFilterParamType.CLRedColor, IBeautyFilter2.EffectMode.PORTRAIT_RED)
                    .put(DevelopSetting.GPUImageFilterParamType.CLWarmColor, IBeautyFilter2.EffectMode.PORTRAIT_WARM)
                    .put(DevelopSetting.GPUImageFilterParamType.CLLightColor, IBeautyFilter2.EffectMode.PORTRAIT_LIGHT)
                    .build();

}
