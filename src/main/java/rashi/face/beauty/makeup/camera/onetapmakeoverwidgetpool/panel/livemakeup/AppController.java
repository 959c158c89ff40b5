package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

/**
 * The app-wide settings the live panels change while they are shown: whether the live effects are
 * paused (HairDyePanel2 pauses them on lower-tier devices while it lives, and resumes them when it
 * goes). False until set.
 */
public final class AppController {
    private static final AppController INSTANCE = new AppController();

    private final Settings settings = new Settings();

    private AppController() {
    }

    public static AppController getInstance() {
        return INSTANCE;
    }

    public Settings getSettings() {
        return settings;
    }

    public static final class Settings {
        private volatile boolean effectsPaused;

        public boolean isEffectsPaused() {
            return effectsPaused;
        }

        public void setEffectsPaused(boolean paused) {
            effectsPaused = paused;
        }
    }
}
