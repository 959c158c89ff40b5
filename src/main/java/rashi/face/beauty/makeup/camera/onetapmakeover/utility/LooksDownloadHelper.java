/*
 * Builds high-priority download tasks for looks and mirrors their progress, completion and
 * deletion in the looks panel. LooksPanelUpdater holds the panel's RecyclerView only weakly, so
 * the panel can be released while downloads are running. Each update finds the LooksImageAdapter
 * again. Updates become no-ops once the view is gone or its adapter is of another type, while file
 * deletion still happens.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.support.v7.widget.RecyclerView;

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
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

public class LooksDownloadHelper {

    /**
     * The download key comes from the item's metadata, and progress is reported under the LOOKS
     * category with the CAM source.
     */
    public static Download createLookDownloadTask(MakeupItemMetadata itemMetadata) {
        return DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(itemMetadata)
                .setKey(DownloadKey.StringKey.of(itemMetadata.getDownloadKey()))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setCallback(DownloadListeners.createListener(CategoryType.LOOKS, itemMetadata, YMKDownloadLookEvent.Source.CAM))
                .build();
    }

    public static class LooksPanelUpdater {

        /**
         * Starts as an empty reference so get() can be called before any view is set.
         */
        private Reference<RecyclerView> viewRef = References.emptyReference();

        public LooksPanelUpdater(RecyclerView lookPanelView) {
            if (viewRef.get() != lookPanelView) {
                viewRef = new WeakReference<>(lookPanelView);
            }
        }

        /**
         * Yields null both when the view has been collected and when its adapter is not a
         * LooksImageAdapter; every caller skips its update in that case.
         */
        private LooksImageAdapter getLooksAdapter() {
            RecyclerView looksRecyclerView = viewRef.get();
            if (looksRecyclerView != null) {
                RecyclerView.Adapter adapter = looksRecyclerView.getAdapter();
                return adapter instanceof LooksImageAdapter ? (LooksImageAdapter) adapter : null;
            }
            return null;
        }

        public void updateDownloadProgress(MakeupItemMetadata itemMetadata, double progress) {
            LooksImageAdapter looksRecyclerViewAdapter = getLooksAdapter();
            if (looksRecyclerViewAdapter != null) {
                // The current view is passed so the adapter can locate the item's row by GUID.
                looksRecyclerViewAdapter.updateProgress(itemMetadata.getGuid(), viewRef.get(), progress);
            }
        }

        public void refreshLookItem(MakeupItemMetadata itemMetadata) {
            LooksImageAdapter looksRecyclerViewAdapter = getLooksAdapter();
            if (looksRecyclerViewAdapter != null) {
                // The GUID is removed from the pending set before notifying, so the redraw shows
                // the item as no longer downloading.
                looksRecyclerViewAdapter.removePendingGuid(itemMetadata.getGuid());
                looksRecyclerViewAdapter.notifyChanged();
            }
        }

        public void deleteLookFiles(MakeupItemMetadata itemMetadata) {
            // Files are removed whether or not the panel still exists; only the adapter refresh
            // depends on it.
            FileUtils2.deleteRecursively(new File(DownloadFolderHelper.getMakeupFolder(itemMetadata)));

            LooksImageAdapter looksImageAdapter = getLooksAdapter();
            if (looksImageAdapter != null) {
                looksImageAdapter.removePendingGuid(itemMetadata.getGuid());
                looksImageAdapter.notifyChanged();
            }
        }
    }
}
