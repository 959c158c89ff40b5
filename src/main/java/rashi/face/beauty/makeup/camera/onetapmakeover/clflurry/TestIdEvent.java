/*
 * Sends a test-group event only when the Builder is made with a defined skin-care intro group,
 * storing the group's value under the key "skincare_tutorial".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.abtest.ABTestController;

public class TestIdEvent extends BaseEvent {

    // Marks an undefined test group; events holding it are not sent.
    private static final Pair<String, String> EMPTY_PAIR = new Pair<>("", "");

    private TestIdEvent(final Pair<String, String> pair) {
        super("YMK_test_id");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        // pair.first becomes the key, so for a defined group the map holds "ver" and
        // "skincare_tutorial".
        params.put(pair.first, pair.second);
        addCommonParams(params);
    }

    public static final class Builder {

        private final Pair<String, String> pair;

        public Builder(ABTestController.ABTestSkinCareIntro skinCareIntro) {
            if (skinCareIntro == ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                pair = EMPTY_PAIR;
                return;
            }
            this.pair = new Pair<>("skincare_tutorial", skinCareIntro.getValue());
        }

        public void send() {
            // Compared by reference, so only the shared EMPTY_PAIR instance is skipped; a
            // separately made empty pair would still be sent.
            if (pair != EMPTY_PAIR) {
                new TestIdEvent(pair).send();
            }
        }
    }

}
