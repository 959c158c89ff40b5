/*
 * Handles the save button of the share dialog. Unless an action is pending, it logs the save for
 * the hair or live camera preview and starts saving the effect image through the dialog. It then
 * hands the future to ShareSaveCallback, which dismisses the dialog and reports finished on
 * success, or reports abort on failure.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import android.view.View;

import com.pf.common.futures.FutureUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamPreviewpage;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamPreviewpage;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSaveEvent;

class SaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.actionPending) {
            return;
        }
        if (SharePhotoDialog.isHairCam) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
        } else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
        }
        // If an earlier save already produced a result, saveEffectImage returns it immediately, so
        // a repeat save does not export the photo again.
        dialog.saveFuture = dialog.saveEffectImage(YMKSaveEvent.SaveButton.SAVE);
        FutureUtils.attach(dialog.saveFuture, new ShareSaveCallback(this));
    }
}
