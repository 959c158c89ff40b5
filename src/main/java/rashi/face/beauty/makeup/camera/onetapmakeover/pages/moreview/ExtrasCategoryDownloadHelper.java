/*
 * Downloads every item of one makeup category in bulk. startDownload queries the category's
 * batches under a busy session, then the entries of the first batch are split into pages of 30
 * whose metadata is fetched one page after another, flattened into one list and downloaded item by
 * item in order. Each item download reports through its own callback; completions are counted and
 * shown as a toast against the first batch's entry count. Also serves as the DownloadHost that the
 * downloader uses to learn the context and category.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.DownloadCallback;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

public class ExtrasCategoryDownloadHelper implements DownloadItemUtility.DownloadHost
{
    private final BaseFragmentActivity activity;
    private final CategoryType categoryType;
    private final DownloadItemUtility.DownloadItemLoader loader;
    private final DownloadItemUtility downloader;
    private final List<DownloadItemUtility.DownloadBatch> batches;
    /**
     * Shared by every item's callback and incremented once per completed item for the progress
     * toast.
     */
    private AtomicInteger completedCount;


    /**
     * The downloader gets the callback wrapped in a CallbackHolder while the loader gets it
     * directly.
     */
    public ExtrasCategoryDownloadHelper(BaseFragmentActivity activity, CategoryType category, DownloadItemUtility.DownloadCallback downloadCallback)
    {
        this.activity = activity;
        this.categoryType = category;
        this.batches = new ArrayList<>();
        ExtrasCategoryExpandableListAdapter.CallbackHolder callback = new ExtrasCategoryExpandableListAdapter.CallbackHolder();
        callback.setCallback(downloadCallback);
        this.downloader = new DownloadItemUtility(this, Globals.ActivityType.ExtraDownloadCategory, MakeupItemTreeManager.DisplayMakeupType.All, callback);
        this.loader = new DownloadItemUtility.DownloadItemLoader(this.activity, downloadCallback);
        this.completedCount = new AtomicInteger(0);
    }

    /**
     * The busy session opened here is closed in doFinally on success, error or disposal; the
     * hang-up filter ties the query to the activity's lifecycle.
     */
    public Disposable startDownload()
    {
        final BusySession busySession = activity.openDefaultSession();
        return downloader
          .queryCategoryItems(CategoryType.getId(categoryType))
          .observeOn(AndroidSchedulers.mainThread())
          .compose(RxHangUpSingle.create(HangupFilters.forActivity(activity)))
          .doFinally(busySession::close)
          .subscribe(
            batches->onBatchesReady(batches),
            LogErrorConsumer.INSTANCE
          );
    }

    /**
     * Stores the batches before paging starts, because startPagedDownload and getTotalCount read
     * the first batch; the paged work's disposable is handed to the activity instead of being
     * returned.
     */
    private void onBatchesReady(List<DownloadItemUtility.DownloadBatch> batches) throws Exception 
    {
        addBatches(batches);
        activity.addDisposable(startPagedDownload());
    }

    /**
     * Reads the page's start and size before advance is called, so advancing the page does not
     * change the range fetched here.
     */
    private Single<List<MakeupItemMetadata>> fetchPage(
      final List<DownloadItemUtility.DownloadEntry> entries,
      final DownloadItemUtility.DownloadPage page
    )
    {
        final int startIndex = page.start;
        int pageSize = page.size;

        page.advance();

        // Shrink the last page so it does not run past the end of the entries.
        final int endIndex = startIndex + pageSize;
        if (endIndex > entries.size()) 
        {
            // For example with 65 entries, a page starting at 60 with size 30 ends at 90, so the
            // size shrinks by 25 to 5 and covers entries 60 to 64.
            pageSize -= endIndex - entries.size();
        }

        List<MakeupItemTreeManager.ChildItem> childItemList = new ArrayList<>();

        for (int i = startIndex; i < startIndex + pageSize; i++) 
        {
            childItemList.add(entries.get(i).childItem);
        }

        return downloader.queryMetadata(childItemList);
    }

    @Override
    public Context getContext()
    {
        return activity;
    }

    /**
     * Valid only after batches have arrived; with none, get(0) throws IndexOutOfBoundsException.
     */
    public int getTotalCount()
    {
        return batches.get(0).entries.size();
    }

    public void addBatches(
      List<DownloadItemUtility.DownloadBatch> downloadBatches
    )
    {
        this.batches.addAll(downloadBatches);
    }

    @Override
    public long getCategoryId()
    {
        return CategoryType.getId(categoryType);
    }

    @Override
    public CategoryType getCategoryType()
    {
        return categoryType;
    }

    @Override
    public MakeupItemMetadata getItem(int index)
    {
        return null;
    }

    /**
     * Only the first batch's entries are paged; later batches are kept but not downloaded here.
     */
    private Disposable startPagedDownload() 
    {
        List<DownloadItemUtility.DownloadEntry> categoryDownloadEntryList = this.batches.get(0).entries;
        List<Single<List<MakeupItemMetadata>>> newList = new ArrayList<>();
        
        final int PAGE_SIZE = 30;
        int totalCount = categoryDownloadEntryList.size();
        // Rounds up so a partial last page is still fetched; for example 65 entries give 3 pages
        // starting at 0, 30 and 60, and zero entries give no pages.
        int pageCount = (int) Math.ceil(totalCount / 30.0);
        
        int from = 0;
        for (int i = 0; i < pageCount; i++) 
        {
            final DownloadItemUtility.DownloadPage pageRequest = new DownloadItemUtility.DownloadPage();
            pageRequest.start = from;
            pageRequest.size = PAGE_SIZE;
            from += PAGE_SIZE;
            newList.add(this.fetchPage(
              categoryDownloadEntryList, 
              pageRequest
            ));
        }

        // Concat subscribes to each page query only after the previous one finishes, then the
        // pages are merged into one list before any item download begins.
        return Single.concat(newList)
                .toList()
                .map(list -> flattenPages(list))
                .flatMap((Function<List, SingleSource<List>>) mergedList -> downloadAll(mergedList))
                .subscribe(
                  Functions.emptyConsumer(),
                  LogErrorConsumer.INSTANCE
                );
    }

    /**
     * Joins the per-page metadata lists into one list, keeping page order and item order within
     * each page.
     */
    private static List flattenPages(List pages) 
    {
        List<MakeupItemMetadata> outList = new ArrayList<>();
        for (Iterator iterator = ((List<List>) pages).iterator(); iterator.hasNext(); ) 
        {
            List pageItems = (List) iterator.next();
            outList.addAll(pageItems);
        }
        return outList;
    }

    /**
     * Builds one deferred Single per item; concat runs them one after another, so items are
     * started in list order.
     */
    private SingleSource downloadAll(final List<MakeupItemMetadata> makeupItemMetadatas) throws Exception 
    {
        Log.d("ExtrasCategoryDownloadHelper", "makeupItemMetadatas size = " + makeupItemMetadatas.size());
        List<Single<Boolean>> itemList = new ArrayList<>();
        for (final MakeupItemMetadata meta : makeupItemMetadatas) 
        {
            itemList.add(Single.fromCallable((Callable<Boolean>) () -> downloadItem(meta)));
        }

        return Single.concat(itemList).toList();
    }

    /**
     * Hands the item to the loader and returns true at once, whatever the download callback later
     * reports.
     */
    private Boolean downloadItem(final MakeupItemMetadata metadata) throws Exception 
    {
        loader.download(
          getCategoryId(),
          getCategoryType(),
          metadata,
          new DownloadCallback()
          {
              @Override
              public void onDone()
              {
                  Log.d(
                    "ExtrasCategoryDownloadHelper",
                    getCategoryType() + ": " +
                    metadata.getGuid() +
                    " onAbort"
                  );
              }

              @Override
              public void onCancel() 
              {
                  Log.d(
                    "ExtrasCategoryDownloadHelper",
                    getCategoryType() + ": " +
                    metadata.getGuid() +
                    " onAvailable"
                  );

                  // The toast reads the shared counter after incrementing it, for example 3/65 on
                  // the third call with a 65-entry first batch.
                  Toasts.showText(
                    getCategoryType() + ": " + 
                    completedCount.incrementAndGet() +
                    "/" +
                    getTotalCount()
                  );
              }

              @Override
              public void onPause()
              {

              }

              @Override
              public void onResume()
              {

              }

              @Override
              public void onStart() 
              {

              }

              @Override
              public void onSuccess(MultiPartTaskManager.DownloadResult result) 
              {

              }

              @Override
              public void onFailure(Throwable throwable) 
              {
                  Log.d(
                    "ExtrasCategoryDownloadHelper",
                    getCategoryType() + ": " +
                    metadata.getGuid() +
                    " onFailed",
                    throwable
                  );
              }
          }
        );
        return Boolean.valueOf(true);
    }
}
