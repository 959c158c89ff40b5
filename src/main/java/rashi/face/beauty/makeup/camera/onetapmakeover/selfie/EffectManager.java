package rashi.face.beauty.makeup.camera.onetapmakeover.selfie;

import com.torletro.clgpuimage.IBeautyFilter2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The camera's colour effects, read from their live preview files
 * ("assets://livePreview/pdadj/&lt;category&gt;_&lt;name&gt;.pdadj", or "&lt;Name&gt;.pdadj" for the plain
 * filters).
 */
public final class EffectManager {

    private static final String FILTER_CATEGORY = "filter";
    private static final EffectManager INSTANCE = new EffectManager();

    private final Map<String, EffectData> effects = new HashMap<>();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    /** One effect: its name (the file's base name), its category and the filter mode it maps to. */
    public static class EffectData {
        public String name;
        public Category category;
        public IBeautyFilter2 filter;
    }

    public static class Category {
        public final String name;

        Category(String name) {
            this.name = name;
        }
    }

    /** The effect of the given live preview file (read once, then kept). */
    public synchronized EffectData setCurrentEffect(String livePreviewUrl) {
        EffectData effect = effects.get(livePreviewUrl);
        if (effect == null) {
            effect = parse(livePreviewUrl);
            effects.put(livePreviewUrl, effect);
        }
        return effect;
    }

    /**
     * The effect's name as shown: its words capitalised, the category prefix left out unless
     * withCategory is set ("artistic_orchid" reads "Orchid", or "Artistic Orchid").
     */
    public static String getDisplayName(EffectData effect, boolean withCategory) {
        if (effect == null || effect.name == null) {
            return "";
        }
        String name = effect.name;
        String category = effect.category != null ? effect.category.name : null;
        if (!withCategory && category != null && name.toLowerCase(Locale.US).startsWith(category.toLowerCase(Locale.US) + "_")) {
            name = name.substring(category.length() + 1);
        }
        StringBuilder text = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }

    private static EffectData parse(String url) {
        EffectData effect = new EffectData();
        String file = url.substring(url.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        effect.name = dot > 0 ? file.substring(0, dot) : file;
        int underscore = effect.name.indexOf('_');
        String category = underscore > 0 ? effect.name.substring(0, underscore) : FILTER_CATEGORY;
        effect.category = new Category(category);
        final IBeautyFilter2.EffectMode mode = FILTER_CATEGORY.equals(category) ? filterMode(effect.name) : null;
        effect.filter = new IBeautyFilter2() {
            @Override
            public EffectMode getEffectMode() {
                return mode;
            }
        };
        return effect;
    }

    /** "BlackWhite" maps to PORTRAIT_BLACK_WHITE, "Candy" to PORTRAIT_CANDY; null when none does. */
    private static IBeautyFilter2.EffectMode filterMode(String name) {
        String key = "PORTRAIT_" + name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
        for (IBeautyFilter2.EffectMode mode : IBeautyFilter2.EffectMode.values()) {
            if (mode.name().equals(key)) {
                return mode;
            }
        }
        return null;
    }
}
