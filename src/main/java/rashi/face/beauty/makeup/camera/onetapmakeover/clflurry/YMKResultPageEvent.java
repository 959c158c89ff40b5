package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Event "YMK_Result_Page": the cards of the result page after a photo is saved, and the posts in
 * them. The source (the camera the photo came from) is static and holds for every event built
 * afterwards.
 */
public final class YMKResultPageEvent extends BaseEvent {

    public enum Source {
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        BC_TARGET_ACTION("bc_target_action"),
        BC_FEATURE_ACTION_1("bc_feature_action_1"),
        BC_FEATURE_ACTION_2("bc_feature_action_2"),
        BC_TRENDING("bc_trending"),
        POST_SHOW("post_show"),
        POST_CLICK("post_click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    @Nullable
    private static volatile Source source;

    public static void setSource(@Nullable Source source) {
        YMKResultPageEvent.source = source;
    }

    /**
     * The card was shown.
     */
    public YMKResultPageEvent(@NonNull Operation card) {
        this(card, true);
    }

    /**
     * The card was shown, or with shown false, clicked.
     */
    public YMKResultPageEvent(@NonNull Operation card, boolean shown) {
        this(card, shown ? "show" : "click", null);
    }

    /**
     * A post of the card was shown or clicked (POST_SHOW, POST_CLICK).
     */
    public YMKResultPageEvent(@NonNull Operation card, @NonNull Operation postOperation, @Nullable String postId) {
        this(card, postOperation.name, postId);
    }

    private YMKResultPageEvent(Operation card, String operation, @Nullable String postId) {
        super("YMK_Result_Page", "3");
        Map<String, String> params = buildOperationMap(operation);
        params.put("card", card.name);
        if (postId != null) {
            params.put("post_id", postId);
        }
        Source current = source;
        if (current != null) {
            params.put("source", current.name);
        }
        addParams(params);
    }
}
