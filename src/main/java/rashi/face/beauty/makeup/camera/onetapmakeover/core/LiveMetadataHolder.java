/*
 * Keeps three slots of metadata for each live makeup effect and passes the same arrays between a
 * LiveVenus and a CLMakeupLiveFilter. applyFrame hands every array plus pendingFlags to
 * venus.updateLiveMetadata and returns its result. applyPendingFlags and applyDefaultFlags both go
 * through render, which hands the same arrays to filter.setLiveMetadata with either pendingFlags
 * or the all-false defaultFlags. All arrays are created and filled once in the constructor and
 * never replaced, so venus and filter always see the same objects.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import com.torletro.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.torletro.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.torletro.clgpuimage.CLMakeupLive3DFilter;
import com.torletro.clgpuimage.CLMakeupLiveBlushFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveFoundationFilter;
import com.torletro.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter;
import com.torletro.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.torletro.clgpuimage.CLMakeupLiveSmoothFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;
import com.google.common.collect.ImmutableList;

import java.util.List;

// Helper class that syncs LiveVenus and CLMakeupLiveFilter.
// This holder only supports 1. default flags and 2. pending flags.
public final class LiveMetadataHolder {
    /**
     * Slot count for every metadata array, for pendingFlags and defaultFlags, and the count passed
     * to the filter in render.
     */
    private static final int FRAME_COUNT = 3;

    /**
     * Each of these arrays holds one object per slot, filled by initMetadata; the arrays are final
     * and their elements are not reassigned after construction.
     */
    private final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata eyeContact[];
    /**
     * Two-level: each slot holds a pair of eye-makeup objects.
     */
    private final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata eyeMakeup[][];
    private final CLMakeupLiveLipStickFilter.LipstickData lipstick[];
    private final CLMakeupLiveBlushFilter.LiveBlushMakeupdata blush[];
    private final CLMakeupLiveSmoothFilter.LiveSmoothMetadata smooth[];
    private final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata eyebrow3D[];
    private final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata eyebrowWarp3D[];
    private final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata faceContour[];
    private final CLMakeupLiveFilter.LiveFrameInformation frameInfo[];
    private final CLMakeupLiveFoundationFilter.LiveFoundationData foundation[];
    private final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata faceReshape[];
    private final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata faceDistortion[];
    private final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata object3DWarp[];
    private final CLMakeupLive3DFilter.LiveObject3DMetadata object3D[];
    private final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata faceArt[];
    private final CLMakeupLiveFilter.LiveDynamicRangeMetadata dynamicRange[];
    private final CLStickerLiveFilter.StickerData stickers[];
    private final CLMakeupLiveHairDyeFilter.HairDyeData hairDye[];

    /**
     * Passed to venus in applyFrame and to the filter in applyPendingFlags; this class never
     * writes them, so they stay false unless a callee changes them.
     */
    private final boolean[] pendingFlags;
    private final CLMakeupLiveFilter filter;
    private final LiveVenus venus;

    public LiveMetadataHolder(LiveVenus venus, CLMakeupLiveFilter filter) {
        this.venus = venus;
        this.filter = filter;

        pendingFlags = new boolean[FRAME_COUNT];

        eyeContact = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[FRAME_COUNT];
        // Only the outer dimension is sized here; initMetadata gives each slot its two-element
        // inner array.
        eyeMakeup = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[FRAME_COUNT][];
        lipstick = new CLMakeupLiveLipStickFilter.LipstickData[FRAME_COUNT];
        blush = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata[FRAME_COUNT];
        smooth = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata[FRAME_COUNT];
        eyebrow3D = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[FRAME_COUNT];
        eyebrowWarp3D = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[FRAME_COUNT];
        faceContour = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[FRAME_COUNT];
        frameInfo = new CLMakeupLiveFilter.LiveFrameInformation[FRAME_COUNT];
        foundation = new CLMakeupLiveFoundationFilter.LiveFoundationData[FRAME_COUNT];
        faceReshape = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[FRAME_COUNT];
        faceDistortion = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[FRAME_COUNT];
        object3DWarp = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[FRAME_COUNT];
        object3D = new CLMakeupLive3DFilter.LiveObject3DMetadata[FRAME_COUNT];
        faceArt = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[FRAME_COUNT];
        dynamicRange = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[FRAME_COUNT];
        stickers = new CLStickerLiveFilter.StickerData[FRAME_COUNT];
        hairDye = new CLMakeupLiveHairDyeFilter.HairDyeData[FRAME_COUNT];

        // Runs in the constructor, so no apply method can see a null element.
        initMetadata();
    }

    private void initMetadata() {
        // init data structures
        for (int f = 0; f < FRAME_COUNT; ++f) {
            // Every slot gets its own fresh objects, so no object is shared between slots.
            eyeContact[f] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            // Indexes 0 and 1 of the pair, giving a 3 by 2 layout overall.
            eyeMakeup[f] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[]{
                    new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata(),
                    new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata()
            };
            lipstick[f] = new CLMakeupLiveLipStickFilter.LipstickData();
            blush[f] = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata();
            smooth[f] = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata();
            frameInfo[f] = new CLMakeupLiveFilter.LiveFrameInformation();
            foundation[f] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            faceReshape[f] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            faceDistortion[f] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            object3DWarp[f] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            object3D[f] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            faceArt[f] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            dynamicRange[f] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            stickers[f] = new CLStickerLiveFilter.StickerData();
            hairDye[f] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            eyebrow3D[f] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            eyebrowWarp3D[f] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            faceContour[f] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
        }
    }

    /**
     * Returns updateLiveMetadata's result unchanged. The argument order differs from render's
     * (frameInfo right after smooth, the eyebrow and contour arrays last) because each call
     * follows its own callee's parameter list, so edit the two lists separately.
     */
    public boolean applyFrame() {
        return venus.updateLiveMetadata(
                eyeContact,
                eyeMakeup,
                lipstick,
                blush,
                smooth,
                frameInfo,
                foundation,
                faceReshape,
                faceDistortion,
                object3DWarp,
                object3D,
                faceArt,
                dynamicRange,
                stickers,
                hairDye,
                eyebrow3D,
                eyebrowWarp3D,
                faceContour,
                pendingFlags
        );
    }

    /**
     * Renders with whatever pendingFlags hold; this class itself never sets them.
     */
    public void applyPendingFlags() {
        render(pendingFlags);
    }

    /**
     * Renders with the static defaultFlags, which nothing here writes, so every slot flag is
     * false.
     */
    public void applyDefaultFlags() {
        render(defaultFlags);
    }

    /**
     * Shared path for both apply methods: the metadata arrays are the same each time, and only the
     * flag array differs.
     */
    private void render(boolean[] flags) {
        filter.setLiveMetadata(
                eyeContact,
                eyeMakeup,
                lipstick,
                blush,
                smooth,
                eyebrow3D,
                eyebrowWarp3D,
                frameInfo,
                foundation,
                faceReshape,
                faceDistortion,
                object3DWarp,
                object3D,
                faceArt,
                dynamicRange,
                stickers,
                hairDye,
                faceContour,
                flags,
                FRAME_COUNT
        );
    }

    /**
     * Returns an immutable copy of the element references, not of the StickerData objects, so
     * later changes to those objects show through. ImmutableList.copyOf rejects null elements,
     * which initMetadata rules out.
     */
    public List<CLStickerLiveFilter.StickerData> getStickerData() {
        return ImmutableList.copyOf(stickers);
    }

    /**
     * Static, so one array is shared by every holder; a new boolean array starts all false, and
     * nothing here changes it.
     */
    private final static boolean[] defaultFlags = new boolean[FRAME_COUNT];
}
