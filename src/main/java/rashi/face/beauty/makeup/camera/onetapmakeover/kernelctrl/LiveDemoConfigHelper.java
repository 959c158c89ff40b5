package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

/**
 * Settings of the live camera's demo mode (a device set up to show the live makeup), kept in the
 * config folder as {@link TestConfigHelper} keeps the test settings.
 */
public final class LiveDemoConfigHelper extends BaseConfigHelper<LiveDemoConfigHelper.Config> {

    public static LiveDemoConfigHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    String getConfigFileName() {
        return "live_demo.config";
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String getDefaultValue(Config config) {
        return config.defaultValue;
    }

    /** In demo mode the live camera keeps its category bar out of sight. */
    public boolean isDemoEnabled() {
        return getValue(Config.DemoEnabled, Boolean.parseBoolean(Config.DemoEnabled.defaultValue));
    }

    /** The live frame rate over the preview (the skin care cameras' debug overlay). */
    public boolean isShowFps() {
        return getValue(Config.ShowFps, Boolean.parseBoolean(Config.ShowFps.defaultValue));
    }

    /** The back camera keeps focusing by itself instead of on a tap. */
    public boolean isContinuousFocus() {
        return getValue(Config.ContinuousFocus, Boolean.parseBoolean(Config.ContinuousFocus.defaultValue));
    }

    public boolean hasDemoParams() {
        return !getDemoParams().isEmpty();
    }

    /** The live filter's demo parameters, as the demo device's config file gives them. */
    public String getDemoParams() {
        return getValue(Config.DemoParams, Config.DemoParams.defaultValue);
    }

    /** The zoom level the demo device's camera starts at. */
    public int getZoomLevel() {
        return getValue(Config.ZoomLevel, Integer.parseInt(Config.ZoomLevel.defaultValue));
    }

    enum Config {
        DemoEnabled(Boolean.toString(false)),
        ShowFps(Boolean.toString(false)),
        ContinuousFocus(Boolean.toString(false)),
        DemoParams(""),
        ZoomLevel("0");

        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static class InstanceHolder {
        private static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();
    }
}
