package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Event "YMK_Live_Photo": the zoomed photo of the library picker is shown, left back to its album,
 * or left for the live camera.
 */
public final class YMKLivePhotoEvent extends BaseEvent {
    public enum Operation {
        Show("show"),
        Album("album"),
        LiveCam("livecam");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLivePhotoEvent(@NonNull Operation operation) {
        super("YMK_Live_Photo", "1");
        Map<String, String> params = buildOperationMap(operation.name);
        addParams(params);
    }
}
