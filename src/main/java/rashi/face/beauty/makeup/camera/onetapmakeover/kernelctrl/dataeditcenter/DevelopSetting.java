package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

/**
 * The develop settings of a photo: the colour filter it is developed with.
 */
public final class DevelopSetting {

    /** The colour filters of the GPU image filter. */
    public enum GPUImageFilterParamType {
        CLCandyColor,
        CLAestheticColor,
        CLGentleColor,
        CLCoolColor,
        CLRetroColor,
        CLForestColor,
        CLFreshColor,
        CLElegantColor,
        CLSoftlightColor,
        CLVintageColor,
        CLBlackWhiteColor,
        CLRedColor,
        CLWarmColor,
        CLLightColor
    }
}
