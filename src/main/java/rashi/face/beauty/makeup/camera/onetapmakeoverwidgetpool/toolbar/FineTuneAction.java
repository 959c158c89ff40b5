/*
 * Connects a fine-tune editing step to the shared StatusManager: it reads the fine-tune state of
 * the image currently in use, and on commit stores a copy of the given state, retyped as
 * FINE_TUNE, as that image's fine-tune state. Each hook the base unit calls looks up the current
 * image id anew from StatusManager, so both reads and commits follow whichever image is current at
 * the time of the call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BaseDirtyWorkUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

public final class FineTuneAction extends BaseDirtyWorkUnit {
    FineTuneAction(final EditViewActivity.EditHost host) {
        super(host);
    }

    @Override
    protected ImageStateInfo getImageState() {
        final long id = StatusManager.getInstance().getImageId();
        return StatusManager.getInstance().getFineTuneImageState(id);
    }

    @Override
    protected boolean commitState(final BitmapInput input, final ImageStateInfo imageStateInfo) {
        // The target image comes from StatusManager's current id, not from imageStateInfo.imageId,
        // though the copied state keeps the passed-in id.
        final long imageId = StatusManager.getInstance().getImageId();
        // Every field is copied from the given state except the type, which is forced to
        // FINE_TUNE; the result of setFineTuneState, which also receives the input, no tab and the
        // same-state checker, is returned as the commit result.
        return StatusManager.getInstance()
                .getImageState(imageId)
                .setFineTuneState(
                        ImageStateInfo.newBuilder()
                                .setImageId(imageStateInfo.imageId)
                                .setImageWidth(imageStateInfo.imageWidth)
                                .setImageHeight(imageStateInfo.imageHeight)
                                .setOrientation(imageStateInfo.orientation)
                                .setImages(imageStateInfo.getImages())
                                .setSecondaryImages(imageStateInfo.getSecondaryImages())
                                .setVenusImage(imageStateInfo.getVenusImage())
                                .setVenusSecondary(imageStateInfo.getVenusSecondary())
                                .setSelectedIndex(imageStateInfo.selectedIndex)
                                .setTag(imageStateInfo.getTag())
                                .setEditData(imageStateInfo.getEditData())
                                .setLabel(imageStateInfo.getLabel())
                                .setType(ImageStateInfo.Type.FINE_TUNE)
                                .setShouldOverrideSession(imageStateInfo.isShouldOverrideSession())
                                .build(),
                        input,
                        FineTuneToolBar.FineTuneTabType.NONE,
                        StatusManager.sameStateChecker);
    }

    @Override
    protected BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean isAutoSave() {
        return true;
    }
}
