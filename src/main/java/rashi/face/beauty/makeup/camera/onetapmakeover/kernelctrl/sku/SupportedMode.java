package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

/**
 * Where a SKU can be tried, as the SKU filter and the panels name it. A SKU itself is for photo
 * editing (DEFAULT), for the live camera (CAMERA) or for both (ALL); the other modes name the
 * panels whose SKUs are kept apart.
 */
public enum SupportedMode {
    NONE,
    ALL,
    DEFAULT,
    CAMERA,
    ALTERNATE,
    THREE_D,
    HAIR_DYE,
    EYEBROW,
    CONTOUR,
    HIGHLIGHT;

    /** The modes of the SKUs the live camera shows. */
    public static final Set<SupportedMode> LIVE_MODES = ImmutableSet.of(ALL, CAMERA);
    /** The modes of the SKUs photo editing shows. */
    public static final Set<SupportedMode> DEFAULT_MODES = ImmutableSet.of(ALL, DEFAULT);

    /** The mode of the SKU: ALL for editing and live, CAMERA for live only, else DEFAULT. */
    public static SupportedMode of(SkuMetadata metadata) {
        if (metadata.isEditAndLive()) {
            return ALL;
        }
        return metadata.isLiveMode() ? CAMERA : DEFAULT;
    }
}
