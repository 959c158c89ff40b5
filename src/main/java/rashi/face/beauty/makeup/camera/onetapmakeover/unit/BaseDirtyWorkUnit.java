/*
 * Commits the current edit back as a new image state. commit() reads the current image id from
 * StatusManager and fetches that image's buffer from ViewEngine. It returns false when the edit
 * activity, the buffer or the active panel is missing. Otherwise it rewrites the makeup state's
 * modified and styled flags, copies the subclass's image state into a new ImageStateInfo sized
 * from the buffer, and passes both to commitState. Subclasses supply the state, the commit step,
 * the beauty mode and the auto-save choice.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.common.base.Preconditions2;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

public abstract class BaseDirtyWorkUnit {
    /**
     * The edit activity is looked up again on every commit, so it may be gone by then; the
     * constructor rejects a null provider.
     */
    final EditViewActivity.EditHost activityProvider;

    public BaseDirtyWorkUnit(EditViewActivity.EditHost activityProvider) {
        this.activityProvider = Preconditions2.checkNotNull(activityProvider);
    }

    public final boolean commit() {
        final long oldImageId = StatusManager.getInstance().getImageId();
        BitmapInput input = ViewEngine.getInstance().getImageBuffer(oldImageId, 1.0, null);

        EditViewActivity editViewActivity = activityProvider.getEditActivity();
        // These early returns happen before the makeup state flags are touched.
        if (editViewActivity == null || input == null) {
            return false;
        }

        if (editViewActivity.getActivePanel() == null) {
            return false;
        }

        final ImageStateInfo curState = getImageState();
        Stylist stylist = Stylist.getInstance();
        EditHolder editHolder = stylist.getEditHolder();
        MakeupState makeupState = editHolder.getMakeupState();
        // The modified flag only survives when the unit saves automatically.
        makeupState.setModified(isAutoSave() && makeupState.isModified());
        // Styled stays true once a look is applied; otherwise it follows the mode. For example, no
        // look plus a mode not saved to a look gives false.
        makeupState.setStyled(makeupState.hasLookApplied() || getBeautyMode().shouldBeSavedToLook());

        // Both flags have already been written by this point, even when the commit then fails
        // here.
        if (curState == null) {
            Log.wtf("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
            return false;
        }

        // Width and height come from the fetched buffer, not from curState. The id is the one read
        // at the start, and the edit data is the stylist's shared holder.
        return commitState(
                input,
                ImageStateInfo.newBuilder()
                .setImageId(oldImageId)
                .setImageWidth(input.getWidth())
                .setImageHeight(input.getHeight())
                .setOrientation(curState.orientation)
                .setImages(curState.getImages())
                .setSecondaryImages(curState.getSecondaryImages())
                .setVenusImage(curState.getVenusImage())
                .setVenusSecondary(curState.getVenusSecondary())
                .setSelectedIndex(curState.selectedIndex)
                .setTag(curState.getTag())
                .setEditData(editHolder)
                .setLabel(curState.getLabel())
                .setShouldOverrideSession(curState.isShouldOverrideSession())
                .build());
    }

    protected abstract ImageStateInfo getImageState();

    protected abstract boolean commitState(BitmapInput bmp, ImageStateInfo curState);

    protected abstract BeautyMode getBeautyMode();

    protected abstract boolean isAutoSave();
}
