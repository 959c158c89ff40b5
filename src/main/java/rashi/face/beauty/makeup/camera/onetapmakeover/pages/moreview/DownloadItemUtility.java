/*
 * Queries first load the makeup tree for the display type and then group the items of a category
 * and of each subcategory into batches. The child items of a batch can then be sent in one request
 * for their metadata. DownloadItemLoader builds a high-priority download for one item and relays
 * its progress and outcome to a DownloadCallback on the main thread. DownloadHost is what a
 * download cell needs from the context it lives in: the category id and type, and items by index.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.content.Context;

import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

/**
 * Finds the items of a download category in the makeup tree, fetches their metadata, and
 * downloads them through the makeup download path.
 */
public class DownloadItemUtility
{
    /**
     * Every tree lookup and metadata query of this helper reads this display type.
     */
    private final MakeupItemTreeManager.DisplayMakeupType displayType;

    public DownloadItemUtility(DownloadHost host, Globals.ActivityType activityType, MakeupItemTreeManager.DisplayMakeupType displayType, ExtrasCategoryExpandableListAdapter.CallbackHolder callback)
    {
        this.displayType = displayType;
    }

    /**
     * Loads the tree of the display type, then gives one batch for the category's own items and
     * one for each of its subcategories.
     */
    public Single<List<DownloadBatch>> queryCategoryItems(final long categoryId)
    {
        // The mapping runs only after the tree has been fetched, so the lookups on the tree
        // manager below read the loaded tree.
        return MakeupImageLoader.fetchDisplayItems(displayType).map(tree -> {
            List<DownloadBatch> batches = new ArrayList<>();
            // The first batch always holds the category's direct children, even when there are
            // none, so a category with two subcategories gives three batches.
            batches.add(new DownloadBatch(MakeupItemTreeManager.INSTANCE.getChildren(displayType, categoryId)));
            for (MakeupItemTreeManager.CategoryItem sub : MakeupItemTreeManager.INSTANCE.getItems(displayType, categoryId)) {
                batches.add(new DownloadBatch(MakeupItemTreeManager.INSTANCE.getChildren(displayType, sub.id)));
            }
            return batches;
        });
    }

    public Single<List<MakeupItemMetadata>> queryMetadata(List<MakeupItemTreeManager.ChildItem> childItems)
    {
        // A single request covers every child item passed in.
        return new MakeupApi.FetchMakeupItemsByTree(childItems).toObservable();
    }

    /**
     * DownloadGridItem.useTemplate uses this to choose between the photo editor and the makeup
     * camera.
     */
    public enum UseTemplateTarget
    {
        EditView,
        Camera
    }

    /**
     * When used through DownloadItemLoader, all three methods are called on the main thread; a
     * cancelled download arrives as a failure.
     */
    public interface DownloadCallback
    {
        void onDownloadProgress(MakeupItemMetadata meta, double progress);

        void onDownloadComplete(MakeupItemMetadata metadata);

        void onDownloadFailed(MakeupItemMetadata metadata, Throwable throwable);
    }

    /**
     * DownloadGridItem casts its context to this interface, so the activity hosting the cells must
     * implement it.
     */
    public interface DownloadHost
    {
        Context getContext();

        long getCategoryId();

        CategoryType getCategoryType();

        MakeupItemMetadata getItem(int index);
    }

    public static class DownloadEntry
    {
        public final MakeupItemTreeManager.ChildItem childItem;

        DownloadEntry(MakeupItemTreeManager.ChildItem childItem)
        {
            this.childItem = childItem;
        }
    }

    /**
     * There is one entry per child item, in the order the tree gives them.
     */
    public static class DownloadBatch
    {
        public final List<DownloadEntry> entries = new ArrayList<>();

        DownloadBatch(List<MakeupItemTreeManager.ChildItem> childItems)
        {
            for (MakeupItemTreeManager.ChildItem childItem : childItems) {
                entries.add(new DownloadEntry(childItem));
            }
        }
    }

    /**
     * A range of entries; advance() moves it to the next range of the same size.
     */
    public static class DownloadPage
    {
        public int start;
        public int size;

        public void advance()
        {
            // For example, with start 0 and size 20 the page covers entries 0 to 19, and after
            // advance it covers 20 to 39.
            start += size;
        }
    }

    /**
     * Downloads one item into its makeup folder. The task callback hears the download itself; the
     * loader's callback hears its progress and its end.
     */
    public static class DownloadItemLoader
    {
        private final DownloadCallback callback;

        public DownloadItemLoader(Activity activity, DownloadCallback callback)
        {
            this.callback = callback;
        }

        public Download download(long categoryId, CategoryType categoryType, final MakeupItemMetadata metadata, com.pf.common.network.DownloadCallback taskCallback)
        {
            // The item's download key identifies the task, and the task callback from the caller
            // is attached to the download itself.
            Download download = DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(metadata)
                    .setKey(DownloadKey.StringKey.of(metadata.getDownloadKey()))
                    .setStartTime(categoryId)
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .setCallback(taskCallback)
                    .build();
            // Progress is delivered on the main thread, and so are completion and failure after
            // observeOn, so the callback can change views directly.
            download.observe(progress -> callback.onDownloadProgress(metadata, progress.getDoubleValue()), AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(file -> callback.onDownloadComplete(metadata), t -> callback.onDownloadFailed(metadata, t));
            // The Download is returned so the caller can cancel it later, as
            // DownloadGridItem.toggleDownload does.
            return download;
        }
    }
}
