/*
 * Maps skin-care score categories to the lowercase feature names that getName returns. findByScore
 * searches the constants in declaration order and falls back to ALL.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

public enum SkinCareFeatureName {
    ALL("all", SkinCareDaily.Score.ALL),
    SPOTS("spot", SkinCareDaily.Score.SPOT),
    WRINKLES("wrinkle", SkinCareDaily.Score.WRINKLE),
    TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
    DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
    ;

    private final String name;
    private final SkinCareDaily.Score score;

    SkinCareFeatureName(String name, SkinCareDaily.Score score) {
        this.name = name;
        this.score = score;
    }

    public static SkinCareFeatureName findByScore(SkinCareDaily.Score score) {
        // A linear search by identity. Score.SPOT returns SPOTS. A score with no matching
        // constant, or null, returns ALL.
        for (SkinCareFeatureName featureName : SkinCareFeatureName.values()) {
            if (featureName.score == score) {
                return featureName;
            }
        }
        return ALL;
    }

    public String getName() {
        return name;
    }
}
