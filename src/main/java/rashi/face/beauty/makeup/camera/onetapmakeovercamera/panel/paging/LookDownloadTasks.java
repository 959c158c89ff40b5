/*
 * Builds high-priority download tasks for looks and passes download events on to a
 * LookEffectAdapter. buildDownloadTask keys each task by the item's download URL.
 * AdapterDownloadListener looks up an item's row by guid through findPosition and refreshes that
 * row on progress, completion and removal.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDownloadLookEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadListeners;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;

class LookDownloadTasks {

    /**
     * Because the task is keyed by the download URL, requests for the same URL share one key. The
     * attached listener reports the download as a looks event from the camera source.
     */
    static Download buildDownloadTask(MakeupItemMetadata data) {
        return DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(data)
                .setKey(DownloadKey.StringKey.of(data.getDownloadUrl()))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setCallback(DownloadListeners.createListener(CategoryType.LOOKS, data, YMKDownloadLookEvent.Source.CAM))
                .build();
    }

    static class AdapterDownloadListener {
        /**
         * The adapter is held weakly so a pending download does not keep it alive. Once the
         * adapter is collected, each callback below skips its adapter work.
         */
        private Reference<LookEffectAdapter> adapterRef = References.emptyReference();

        AdapterDownloadListener(LookEffectAdapter adapter) {
            if (adapterRef.get() != adapter) {
                adapterRef = new WeakReference<>(adapter);
            }
        }

        private LookEffectAdapter getAdapter() {
            return adapterRef.get();
        }

        /**
         * Passes the progress as the change payload, so only that row is rebound. A guid with no
         * row, where findPosition returns -1, is ignored.
         */
        public void onProgress(MakeupItemMetadata data, double progress) {
            LookEffectAdapter adapter = getAdapter();

            if (adapter != null) {
                int position = adapter.findPosition(data.getGuid());
                if (position >= 0) {
                    adapter.notifyItemChanged(position, progress);
                }
            }
        }

        /**
         * Drops the guid from the adapter's selectedGuids before refreshing the row, so the row is
         * redrawn after the guid has left that set.
         */
        public void onDownloadComplete(MakeupItemMetadata data) {
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.removeSelected(data.getGuid());
                int position = adapter.findPosition(data.getGuid());
                if (position >= 0) {
                    adapter.notifyItemChanged(position);
                }
            }
        }

        /**
         * The folder is deleted even when the adapter is gone; only the row update depends on the
         * adapter.
         */
        public void onDownloadRemoved(MakeupItemMetadata data) {
            // Remove the item's download folder
            FileUtils2.deleteRecursively(new File(DownloadFolderHelper.getMakeupFolder(
                    data)));
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.removeSelected(data.getGuid());
                int position = adapter.findPosition(data.getGuid());
                if (position >= 0) {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }
}
