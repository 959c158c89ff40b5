package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_Banner_Click": a product banner was clicked on a page ("livecam", "haircam",
 * "featureroom").
 */
public class BannerClickEvent extends BaseEvent {
    public BannerClickEvent(@Nullable String bannerId, @NonNull String page) {
        super("YMK_Banner_Click");
        Map<String, String> params = new HashMap<>();
        params.put("banner_id", bannerId);
        params.put("page", page);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
