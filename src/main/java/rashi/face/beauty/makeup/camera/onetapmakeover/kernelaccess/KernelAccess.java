/*
 * A static entry point to the imaging kernel's shared singletons. Callers reach the status
 * manager, task manager, edit center, stylist and SKU manager through it. The current image state
 * is found by looking up the status manager's current image id. applyTask hands a task to the edit
 * center and returns a future that the task manager's finish callback completes. statusManager is
 * the only field that can be replaced, through refreshStatusManager.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

public final class KernelAccess {

    /**
     * Volatile, so a reference swapped in by refreshStatusManager is seen by readers on other
     * threads.
     */
    public static volatile StatusManager statusManager = StatusManager.getInstance();
    public static final BeautifierManager taskManager = BeautifierManager.getInstance();
    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
    public static final Stylist stylist = Stylist.create();
    public static final SkuManager2 skuManager = SkuManager2.getInstance();

    public static void refreshStatusManager() {
        statusManager = StatusManager.getInstance();
    }

    public static ImageStateInfo getCurrentImageState() {
        return statusManager.getImageState(statusManager.getImageId()).getCurrentInfo();
    }

    public static ListenableFuture<BeautifierTaskInfo> applyTask(final ImageStateInfo imageState, BeautifierTaskInfo taskInfo) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

        // Completes the future once this particular task has finished
        taskManager.addListener(new BeautifierManager.BeautifierTaskListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo finishedTask) {
                // Compares by reference and ignores finishes of other tasks. The listener stays
                // registered until its own task finishes.
                if (finishedTask != taskInfo) {
                    return;
                }
                taskManager.removeListener(this);
                future.set(finishedTask);
            }
        });

        // The image's edit settings go to the edit center before the task is set.
        editCenter.setEditSettings(imageState.getEditData().getEditSettings());
        editCenter.setTaskInfo(taskInfo);
        return future;
    }

    public static MakeupState getEditData() {
        try {
            final ImageStateInfo imageStateInfo = getCurrentImageState();
            return imageStateInfo.getEditData().getMakeupState();
        } catch (Throwable t) {
            Log.wtf("Cake", t);
            return new MakeupState();
        }
    }

    public static boolean isReady() {
        // Ready once the image has a state and no save is running.
        final EditSession session = statusManager.getImageState(statusManager.getImageId());
        return session.isInitialized() && !session.isBusy();
    }

}
