package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

/**
 * Translation rows of a template: look and look category names per locale.
 */
public final class TranslationInfo {

    private TranslationInfo() {
    }

    /**
     * One translation: the locale's name, the default-locale text it is keyed by, and the text in
     * that locale.
     */
    public static final class LocalizedName {
        private final String locale;
        private final String key;
        private final String text;

        public LocalizedName(String locale, String key, String text) {
            this.locale = locale;
            this.key = key;
            this.text = text;
        }

        public String getLocale() {
            return locale;
        }

        public String getText() {
            return text;
        }
    }
}
