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

    enum Config {
        DemoEnabled(Boolean.toString(false));

        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static class InstanceHolder {
        private static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();
    }
}
