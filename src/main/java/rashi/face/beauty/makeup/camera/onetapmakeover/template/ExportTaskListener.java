/*
 * Finishes the sample-image step started by ExportAsyncFunction.sendToBeautifier. When the
 * beautifier task ends, it first puts the beautifier edit center back to the current image's edit
 * settings, or to null when there are none. It then fails the shared future if the task produced
 * no image. Otherwise it crops the face through the owner, saves the crop as the look's thumbnail
 * and completes the future with that path.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import com.google.common.util.concurrent.SettableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditCenterData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;

class ExportTaskListener implements BeautifierManager.BeautifierTaskListener {
    ExportTaskListener(
            ExportAsyncFunction function,
            SettableFuture<String> future) {
        this.owner = function;
        this.future = future;
    }

    /**
     * The edit data is restored before the result is checked, so this happens whether the export
     * succeeded or failed.
     */
    @Override
    public void onTaskFinished(BeautifierTaskInfo result) {
        ImageStateInfo imageStateInfo = KernelAccess.getCurrentImageState();
        // Reset the beautifier edit data to that of the current image
        if (imageStateInfo!=null && imageStateInfo.getEditData()!=null) {
            BeautifierEditCenter.getInstance().setEditData(imageStateInfo.getEditData().getEditSettings(), false);
        } else {
            BeautifierEditCenter.getInstance().setEditData((EditCenterData)null, false);
        }

        // A missing result image fails the future with a plain Throwable instead of completing it.
        if (result.getResultImage() ==null) {
            future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
        } else {
            // renderFaceImage releases the result image buffer, so the result must not be read
            // after this call.
            String template = TemplateHelper.saveThumbnail(owner.lookId,
                    owner.renderFaceImage(result.getResultImage()));
            future.set(template);
        }
    }

    final ExportAsyncFunction owner;
    final SettableFuture<String> future;
}
