package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

/**
 * Where a photo being shared was taken: the preview of the live or the hair camera. Set by the
 * share dialog before it opens.
 */
public final class YMKShareToEvent {
    public enum Source {
        LIVE_CAM_PREVIEW,
        HAIR_CAM_PREVIEW
    }

    private static volatile Source source = Source.LIVE_CAM_PREVIEW;

    private YMKShareToEvent() {
    }

    public static void setSource(@NonNull Source source) {
        YMKShareToEvent.source = source;
    }
}
