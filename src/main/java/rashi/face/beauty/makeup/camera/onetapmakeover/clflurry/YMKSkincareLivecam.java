/*
 * Sends YMK_Skincare_Livecam events built by LivecamBuilder from an operation name plus three
 * pieces of static state: the source, the scoreShow flag and the enabled switch. The builder reads
 * source, scoreShow and the A/B test group when it is constructed, so later changes do not affect
 * a builder that already exists. send drops the event while sending is disabled, which is the
 * starting state.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public class YMKSkincareLivecam extends BaseEvent {
    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");

        private final String name;

        Source(@NonNull String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class LivecamBuilder {
        @NonNull private final Map<String, String> params;

        public LivecamBuilder(@NonNull String operation) {
            params = new HashMap<>();

            // score_show is added only for these three operations; any other operation omits the
            // key. A null operation throws NullPointerException here, because Java string switches
            // reject null.
            switch (operation) {
                case "back":
                case "enter_background":
                case "skin_diary":
                    params.put("score_show", yesNo(scoreShow));
                    break;
            }

            params.put("operation", operation);
            params.put("ver", "5");
            params.put("source", source.getName());

            ABTestController.ABTestSkinCareIntro group = PreferenceHelper.getSkinCareIntro();
            // The group key is omitted while the skin care intro group is UNDEFINED.
            if (group != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", group.getValue());
            }
        }

        @NonNull
        public LivecamBuilder setStaytime(long time) {
            params.put("staytime", String.valueOf(time));
            return this;
        }

        public void send() {
            if (enabled) {
                new YMKSkincareLivecam(params).send();
            }
        }
    }

    private YMKSkincareLivecam(@NonNull Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        addCommonParams(params);
    }

    @NonNull
    public static YMKSkincareLivecam.LivecamBuilder operation(@NonNull String operation) {
        return new LivecamBuilder(operation);
    }

    public static void setEnabled(boolean enabled) {
        YMKSkincareLivecam.enabled = enabled;
    }

    public static void clearScoreShow() {
        YMKSkincareLivecam.scoreShow = false;
    }

    /**
     * Only ever turns the flag on; passing false leaves it unchanged, and clearScoreShow is the
     * only way back to false.
     */
    public static void enableScoreShow(boolean enable) {
        if (enable) {
            YMKSkincareLivecam.scoreShow = true;
        }
    }

    public static void setSource(@NonNull Source source) {
        YMKSkincareLivecam.source = source;
    }

    /**
     * Defaults to LAUNCHER until setSource is called. enabled starts false, so nothing is sent
     * before setEnabled(true).
     */
    private static Source source = Source.LAUNCHER;
    private static boolean scoreShow;
    private static boolean enabled;
}
