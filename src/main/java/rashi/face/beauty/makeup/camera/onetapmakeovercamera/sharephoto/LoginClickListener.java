/*
 * Handles a tap on the register-benefits prompt of the share dialog. The tap is ignored while an
 * action is pending. If the image was already saved, it opens account login at once. Otherwise it
 * logs a save from the preview page, starts saving the effect image through the dialog, and lets
 * SaveCallback open login once the save succeeds. It reads and writes the dialog's actionPending,
 * saved and saveFuture fields.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import android.view.View;

import com.pf.common.futures.FutureUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamPreviewpage;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSaveEvent;

class LoginClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    LoginClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The edit button sets actionPending, so after that tap this listener does nothing.
        if (dialog.actionPending) {
            return;
        }
        // saved is set by SaveCallback after a successful export, so a second tap goes straight to
        // login without exporting again.
        if (dialog.saved) {
            dialog.openAccountLogin();
        } else {
            if (SharePhotoDialog.isHairCam) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            // Stored on the dialog so dismiss() can cancel it. SaveCallback gets this listener so
            // it can reach the dialog through it.
            dialog.saveFuture = dialog.saveEffectImage(YMKSaveEvent.SaveButton.SAVE);
            FutureUtils.attach(dialog.saveFuture, new SaveCallback(this));
        }
    }
}
