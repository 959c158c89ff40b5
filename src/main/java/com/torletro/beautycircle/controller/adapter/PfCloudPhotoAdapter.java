/*
 * Shows a user's cloud photos and videos in a grid, newest first, with a full-width date header
 * wherever two neighbouring files are more than eight hours apart. The constructor fetches the
 * cloud config, and only then turns paging on and starts a refresh. loadRemotePage resets state at
 * offset zero, takes the first page from the cache while a fresh list loads in the background, and
 * follows the server's seq token for later pages. Two sorted sets hold the files already loaded
 * and the ones held back as pending; loadedFiles is the lock for both. addCloudFile and
 * removeCloudFile rebuild the grid from these sets and write the list back to the cache.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Items are Cloud.CloudFile entries of two kinds. Real files get type 0. Date headers get type
 * -200 and are built here, not fetched.
 */
public class PfCloudPhotoAdapter
extends PfPagingArrayAdapter<Cloud.CloudFile, PfCloudPhotoAdapter.ItemViewHolder> {
    private final Activity activity;
    /**
     * Sent with every list request and in the detail extras.
     */
    private long userId;
    /**
     * Paging token from the last list response. Null after a reset, and also once the server
     * reports no further pages; loadRemotePage tells these two cases apart by offset.
     */
    private String pageSeq;
    /**
     * Comes from the cloud config. It is part of both the request and the cache key, so lists
     * cached under another version are not read back.
     */
    private long cloudVersion;
    /**
     * Counts the headers added since the last reset. It is added to minTotalSize when the total
     * size is reported, so headers do not use up the expected file count.
     */
    private int separatorCount;
    private int minTotalSize;
    /**
     * One Bundle reused for every detail launch. It is cleared first so that a key such as
     * createdTime cannot carry over from the previous file.
     */
    private Bundle intentExtras;

    // Orders files newest first by local time, then by file name.
    private final Comparator<Cloud.CloudFile> localTimeComparator = new Comparator<Cloud.CloudFile>(){

        // A null localTime sorts before any dated file. When localTime ties, fileName decides, in
        // descending order. A pair that compares as 0 counts as one entry in a TreeSet, so a
        // second file with the same time and name is not added.
        @Override
        public int compare(Cloud.CloudFile first, Cloud.CloudFile second) {
            int result = 0;
            if (first != null && second != null) {
                if (second.localTime != null) {
                    if (first.localTime == null) {
                        return -1;
                    }
                    result = second.localTime.compareTo(first.localTime);
                } else if (first.localTime != null) {
                    return 1;
                }
                if (result == 0 && second.fileName != null) {
                    if (first.fileName == null) {
                        return -1;
                    }
                    result = second.fileName.compareTo(first.fileName);
                }
                return result;
            }
            return 0;
        }
    };
    /**
     * Files that arrived through addCloudFile but are older than the oldest loaded file. They wait
     * here until paging reaches their time, or until the last page is loaded.
     */
    private final TreeSet<Cloud.CloudFile> pendingFiles = new TreeSet<Cloud.CloudFile>(this.localTimeComparator);
    /**
     * Every file loaded so far, in comparator order, so last() is the oldest. The grid is rebuilt
     * from this set.
     */
    private final TreeSet<Cloud.CloudFile> loadedFiles = new TreeSet<Cloud.CloudFile>(this.localTimeComparator);

    @Override
    protected void onItemClick(Cloud.CloudFile model) {
        this.openDetail(model);
    }

    @Override
    public void bindItem(Cloud.CloudFile model, int position, ItemViewHolder simpleViewHolder) {
        this.bindItemView(model, position, simpleViewHolder);
    }

    @Override
    protected void onItemLongClick(Cloud.CloudFile model) {
        this.logCloudFile(model);
    }

    @Override
    public void removeItem(Cloud.CloudFile model) {
        this.removeCloudFile(model);
    }

    public PfCloudPhotoAdapter(Activity activity, ViewGroup viewGroup, int layoutId, long userId, PostListListener postListListener) {
        // The page size is 20. Paging stays off until the config callback below has supplied
        // cloudVersion; without it, pages would be requested and cached under version 0.
        super(activity, viewGroup, layoutId, 20, null, postListListener, true);
        this.pageSeq = null;
        this.activity = activity;
        this.userId = userId;
        this.setHasMore(false);
        CloudNetwork.getCloudConfig(AccountManager.getAccountToken()).then(new PromisedTask.ResultCallback(){

            @Override
            protected void onDone(Object result) {
                onConfig((Cloud.Config)result);
            }

            protected void onConfig(Cloud.Config config) {
                PfCloudPhotoAdapter.this.setHasMore(true);
                PfCloudPhotoAdapter.this.cloudVersion = config.version;
                PfCloudPhotoAdapter.this.refresh();
            }
        });
    }

    protected void logCloudFile(Cloud.CloudFile cloudFile) {
        // On long press, logs the item's position and cache key.
        Log.d("[", this.indexOf(cloudFile), "] ", cloudFile.buildCacheKey());
    }

    protected void openDetail(Cloud.CloudFile cloudFile) {
        // Date headers (type -200) and files with no download URL do not open a detail screen.
        if (cloudFile.type == -200 || cloudFile.downloadUrl == null) {
            return;
        }
        Log.d("[", this.indexOf(cloudFile), "] ", cloudFile.buildCacheKey());
        if (this.intentExtras == null) {
            this.intentExtras = new Bundle();
        } else {
            this.intentExtras.clear();
        }
        // The position is the adapter index, which includes the header rows before this file.
        this.intentExtras.putInt("position", this.indexOf(cloudFile));
        this.intentExtras.putLong("UserId", this.userId);
        this.intentExtras.putString("fileName", cloudFile.fileName);
        this.intentExtras.putLong("version", this.cloudVersion);
        this.intentExtras.putString("CloudFileType", cloudFile.cloudFileType);
        if (cloudFile.createdTime != null) {
            this.intentExtras.putLong("createdTime", cloudFile.createdTime.getTime());
        }
        if (cloudFile.downloadUrl != null) {
            this.intentExtras.putString("ThumbnailUrl", cloudFile.downloadUrl.toString());
        }
        Intents.openCloudPhoto(this.activity, this.intentExtras);
    }

    @Override
    public int getViewTypeCount() {
        // Adds one view type for the date header rows.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        Cloud.CloudFile cloudFile = this.getItemAt(position);
        // Uses the item's own type, 0 for a file or -200 for a header, so headers get their own
        // layout and a full-width span.
        return cloudFile != null ? cloudFile.type : super.getItemViewType(position);
    }

    public void bindItemView(Cloud.CloudFile cloudFile, int position, ItemViewHolder itemViewHolder) {
        if (cloudFile == null) {
            return;
        }
        itemViewHolder.setPhotoNumber(position);
        // A header row shows its formatted date, which insertTimeSeparators stores in fileName.
        if (cloudFile.type == -200) {
            itemViewHolder.showGroupName(cloudFile.fileName);
        } else {
            // setVideo must run before showPhoto, because showPhoto reads the video flag to decide
            // whether the play icon shows.
            itemViewHolder.setVideo("VIDEO".equals(cloudFile.cloudFileType));
            itemViewHolder.showPhoto(cloudFile.downloadUrl);
        }
    }

    /**
     * Lower bound for the total size that loadRemotePage reports.
     */
    public void setMinTotalSize(int count) {
        this.minTotalSize = count;
    }

    public void addCloudFile(Cloud.CloudFile cloudFile) {
        boolean isOlder;
        Object lock = this.loadedFiles;
        synchronized (lock) {
            Cloud.CloudFile lastFile = null;
            if (!this.loadedFiles.isEmpty()) {
                // The set is sorted newest first, so last() is the oldest file loaded so far.
                lastFile = this.loadedFiles.last();
            }
            // A file is held back only when it is strictly older than that oldest file and both
            // times are known. For example, with loaded files down to 20240105 a file dated
            // 20240101 goes to pending, but one dated 20240110 is shown at once. This keeps a gap
            // from opening in pages that are still to come.
            isOlder = lastFile != null && lastFile.localTime != null && cloudFile.localTime != null && cloudFile.localTime.compareTo(lastFile.localTime) < 0;
            if (isOlder) {
                this.pendingFiles.add(cloudFile);
                Log.d("Pending: ", cloudFile.localTime, "\n", cloudFile);
                // The grid is not rebuilt here, because the file will appear when its page is
                // merged.
                return;
            }
            Log.d("Insert: ", cloudFile.localTime, "\n", cloudFile);
            this.loadedFiles.add(cloudFile);
        }
        // The grid is rebuilt from loadedFiles, and the list is then written back to the cache so
        // the next cached first page includes the change.
        this.refreshList();
        this.loadPage();
    }

    public void removeCloudFile(Cloud.CloudFile cloudFile) {
        Object lock = this.loadedFiles;
        synchronized (lock) {
            this.loadedFiles.remove(cloudFile);
        }
        this.refreshList();
        this.loadPage();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The number of columns comes from BcUtils.getOtherType().
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.context, BcUtils.getOtherType());
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){

            @Override
            public int getSpanSize(int position) {
                // Header rows (-200), and type -201, fill a whole row. Every other item takes one
                // column.
                if (isFullSpan(PfCloudPhotoAdapter.this.getItemViewType(position))) {
                    return BcUtils.getOtherType();
                }
                return 1;
            }

            private boolean isFullSpan(int viewType) {
                return viewType == -200 || viewType == -201;
            }
        });
        return gridLayoutManager;
    }

    // Caches the current file list for this user and version.
    private void loadPage() {
        // Wraps a snapshot of loadedFiles in the same result type the server returns, so
        // fetchFiles can parse it back with Model.fromJson.
        Cloud.ListFilesResult listFilesResult = new Cloud.ListFilesResult();
        Object lock = this.loadedFiles;
        synchronized (lock) {
            listFilesResult.results = new ArrayList<Cloud.CloudFile>(this.loadedFiles);
            Log.d(this.userId, "; ", this.cloudVersion, "; ", this.loadedFiles.size());
        }
        // The cache key is built from the listFiles endpoint plus userId and version, the same key
        // that fetchFiles reads at offset zero. Nothing is written before the init response is
        // available.
        if (NetworkService.initResponse != null && NetworkService.initResponse.cloud != null) {
            HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.listFiles);
            httpRequest.addFormField("userId", (Object)this.userId);
            httpRequest.addFormField("version", (Object)this.cloudVersion);
            CacheDatabase.getCacheDao().putDataFor(httpRequest, listFilesResult.toString());
        }
    }

    private void refreshList() {
        ArrayList<Cloud.CloudFile> files;
        // The separator count is reset together with the items, because every header is rebuilt
        // below.
        this.clearItems();
        this.separatorCount = 0;
        Object lock = this.loadedFiles;
        synchronized (lock) {
            // The set is copied under the lock so that headers can be built without holding it.
            files = new ArrayList<Cloud.CloudFile>(this.loadedFiles);
        }
        // Starts with a null previous file, so the first file always gets a header unless its time
        // lies within eight hours of the epoch.
        this.addAll(this.insertTimeSeparators(null, files));
        this.notifyDataSetChanged();
    }

    @Override
    protected NetworkCommon.PageResult<Cloud.CloudFile> loadRemotePage(int offset, int limit, boolean refresh) {
        Cloud.CloudFile lastItem;
        PromisedTask task;
        Log.d(offset, "; ", limit, "; ", refresh);
        NetworkCommon.PageResult<Cloud.CloudFile> pageResult = new NetworkCommon.PageResult<Cloud.CloudFile>();
        pageResult.results = new ArrayList<Cloud.CloudFile>();
        // Offset zero is a full reload. Loaded and pending files, the token and the header count
        // all start over.
        if (offset == 0) {
            this.pageSeq = null;
            this.separatorCount = 0;
            Object lock = this.loadedFiles;
            synchronized (lock) {
                this.loadedFiles.clear();
                this.pendingFiles.clear();
            }
        } else if (this.pageSeq == null) {
            Log.d("[END] ", offset, "; ", this.isLoading(), "/", refresh);
            return pageResult;
        }
        task = null;
        try {
            task = this.fetchFiles(offset, refresh).then(new PromisedTask<Cloud.ListFilesResult, Void, Cloud.ListFilesResult>(){

                @Override
                protected Cloud.ListFilesResult run(Cloud.ListFilesResult listFilesResult) {
                    return listFilesResult;
                }

                @Override
                protected void onError(int errorCode) {
                    super.onError(errorCode);
                    // An error code of 0 is not passed to the activity's error handler.
                    if (errorCode != 0) {
                        ((BaseActivity)PfCloudPhotoAdapter.this.activity).handleError(errorCode);
                    }
                }
            });
            // Blocks until the page arrives; this method is expected to run off the main thread.
            // At offset zero the page is the cached list.
            Cloud.ListFilesResult listFilesResult = (Cloud.ListFilesResult)task.get();
            Object lock = this.loadedFiles;
            synchronized (lock) {
                // Pending files that fall inside this page's time range are merged into the page,
                // so they appear in order.
                this.loadedFiles.addAll(this.mergePending(listFilesResult.results));
                // A null seq marks the last page. Every file still pending is older than anything
                // loaded, so all of them are added to the end of this page.
                if (listFilesResult.seq == null) {
                    this.loadedFiles.addAll(this.pendingFiles);
                    listFilesResult.results.addAll(this.pendingFiles);
                    this.pendingFiles.clear();
                }
            }
            // The previous last row is passed on so that a new page does not open with a header
            // when its first file falls within eight hours of that row.
            lastItem = offset == 0 ? null : this.getItemAt(this.getCount() - 1);
            pageResult.results.addAll(this.insertTimeSeparators(lastItem, listFilesResult.results));
            Log.d("[NORMAL] ", offset, "; ", this.pageSeq, "; ", this.isLoading(), "/", refresh, "; ", listFilesResult.results.size());
            this.pageSeq = listFilesResult.seq;
        }
        catch (Exception exception) {
            // On failure the page is returned empty, so the grid keeps what it already shows.
            if (task != null) {
                task.cancel(true);
            }
            if (!NetworkErrorUtils.isNetworkAvailable()) {
                // With no connection, the receiver turns paging back on once the network returns,
                // then unregisters itself so this happens only once.
                NetworkErrorUtils.registerNetworkReceiver(this.context, new BroadcastReceiver(){

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (NetworkErrorUtils.isNetworkAvailable()) {
                            Log.d("[CONNECTED]");
                            PfCloudPhotoAdapter.this.setHasMore(true);
                            NetworkErrorUtils.unregisterNetworkReceiver(context, this);
                        }
                    }
                });
                Log.d("[DISCONNECTED] ", offset, "; ", this.pageSeq);
            } else {
                Log.d("[CANCEL] ", offset, "; ", this.pageSeq, "\n", exception);
            }
        }
        // Reports the larger of the expected total and what is actually present. For example, with
        // minTotalSize 100, separatorCount 5, 40 rows shown and 20 new rows, max(105, 60) gives
        // 105.
        pageResult.totalSize = Math.max(this.minTotalSize + this.separatorCount, this.getCount() + pageResult.results.size());
        Log.d("[RESULT] ", pageResult.results.size(), "/", pageResult.totalSize);
        return pageResult;
    }

    // The first page comes from the cache; a fresh list then replaces it when it arrives.
    private PromisedTask<?, Float, Cloud.ListFilesResult> fetchFiles(int offset, boolean refresh) {
        if (offset > 0) {
            // Later pages go to the network, using the token from the previous page.
            return CloudNetwork.listFiles(this.userId, this.cloudVersion, this.pageSeq, refresh);
        }
        return new PromisedTask<Void, Float, Cloud.ListFilesResult>(){

            @Override
            protected Cloud.ListFilesResult run(Void unused) throws PromisedTask.TaskError {
                // Without the init response's listFiles endpoint, the task fails with
                // NOT_INITIALIZED and nothing is read.
                if (NetworkService.initResponse != null && NetworkService.initResponse.cloud != null && NetworkService.initResponse.cloud.listFiles != null) {
                    final HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.listFiles);
                    httpRequest.addFormField("userId", (Object)PfCloudPhotoAdapter.this.userId);
                    httpRequest.addFormField("version", (Object)PfCloudPhotoAdapter.this.cloudVersion);
                    // Reads the cached JSON synchronously. The parsed result may be null when
                    // nothing is cached yet.
                    String cachedJson = CacheDatabase.getCacheDao().getDataFor(httpRequest);
                    Cloud.ListFilesResult cachedResult = Model.fromJson(Cloud.ListFilesResult.class, cachedJson);
                    if (cachedResult != null) {
                        Log.d("[listFiles] cachedResult: ", cachedResult.results != null ? cachedResult.results.size() : -1, "; ", cachedResult.seq);
                    }
                    // Starts a fresh first-page fetch, requested with refresh set to true, at the
                    // same time as the cached result is returned.
                    CloudNetwork.listFiles(PfCloudPhotoAdapter.this.userId, PfCloudPhotoAdapter.this.cloudVersion, null, true).then(new PromisedTask.ResultCallback(){

                        @Override
                        protected void onDone(Object result) {
                            onListFilesResult((Cloud.ListFilesResult)result);
                        }

                        protected void onListFilesResult(Cloud.ListFilesResult listFilesResult) {
                            if (listFilesResult == null) {
                                Log.d("[listFiles] result is null");
                                return;
                            }
                            try {
                                // Every cached list under the listFiles endpoint is deleted before
                                // the new list is stored. Cache failures are ignored so that the
                                // grid is still updated.
                                CacheDatabase.getCacheDao().deleteByPrefix(NetworkService.initResponse.cloud.listFiles);
                                CacheDatabase.getCacheDao().putDataFor(httpRequest, listFilesResult.toString());
                            }
                            catch (Exception ignored) {
                            }
                            Log.d("[listFiles] Deprecated cache: ", listFilesResult.results != null ? listFilesResult.results.size() : -1, "; ", listFilesResult.seq);
                            // Any page load still running is cancelled, so it cannot append to the
                            // list that is about to be replaced.
                            PfCloudPhotoAdapter.this.cancelLoadTasks();
                            // The fresh token replaces the one taken from the cache, and later
                            // pages follow the fresh list.
                            PfCloudPhotoAdapter.this.pageSeq = listFilesResult.seq;
                            Object lock = PfCloudPhotoAdapter.this.loadedFiles;
                            synchronized (lock) {
                                // The loaded files are replaced outright. Pending files are left
                                // as they are.
                                PfCloudPhotoAdapter.this.loadedFiles.clear();
                                PfCloudPhotoAdapter.this.loadedFiles.addAll(listFilesResult.results);
                            }
                            PfCloudPhotoAdapter.this.refreshList();
                        }
                    });
                    return cachedResult;
                }
                this.fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                return null;
            }
        }.execute(null);
    }

    // Moves pending files that are not older than the page's oldest file into the page.
    private ArrayList<Cloud.CloudFile> mergePending(ArrayList<Cloud.CloudFile> files) {
        // A null page gives an empty list, and an empty page is returned as it is, with no pending
        // files merged.
        if (files == null) {
            return new ArrayList<Cloud.CloudFile>();
        }
        if (files.isEmpty()) {
            return files;
        }
        TreeSet<Cloud.CloudFile> sortedFiles = new TreeSet<Cloud.CloudFile>(this.localTimeComparator);
        sortedFiles.addAll(files);
        Cloud.CloudFile oldest = sortedFiles.last();
        Iterator<Cloud.CloudFile> iterator = this.pendingFiles.iterator();
        while (iterator.hasNext()) {
            Cloud.CloudFile pending = iterator.next();
            // Pending files are in newest-first order, so the first one older than the page's
            // oldest file ends the loop. Every file after it is older still. Files with an unknown
            // time are always merged.
            if (pending.localTime != null && oldest.localTime != null && pending.localTime.compareTo(oldest.localTime) < 0) break;
            sortedFiles.add(pending);
            iterator.remove();
        }
        files.clear();
        // The caller's list is reused and refilled in sorted order.
        files.addAll(sortedFiles);
        return files;
    }

    // Inserts a date header before each file taken more than eight hours apart from the previous one.
    private List<Cloud.CloudFile> insertTimeSeparators(Cloud.CloudFile lastFile, Collection<Cloud.CloudFile> collection) {
        Collection<Cloud.CloudFile> files = new ArrayList<Cloud.CloudFile>(collection);
        ArrayList<Cloud.CloudFile> result = new ArrayList<Cloud.CloudFile>();
        for (Cloud.CloudFile file : files) {
            // localTime is a timestamp string in yyyyMMddHHmmssSSS format.
            Date fileDate = DateUtils2.parse(file.localTime, "yyyyMMddHHmmssSSS");
            Date lastDate = lastFile != null ? DateUtils2.parse(lastFile.localTime, "yyyyMMddHHmmssSSS") : new Date(0L);
            if (fileDate != null && lastDate != null) {
                // The gap is 28800000 ms, which is eight hours. abs is used because the files run
                // newest first and the difference is negative. For example, 19:00 after 10:00 is a
                // nine-hour gap and gets a header, while 17:00 after 10:00 does not.
                if (Math.abs(fileDate.getTime() - lastDate.getTime()) > 28800000L) {
                    Cloud.CloudFile separator = new Cloud.CloudFile();
                    // The header takes the time of the file it comes before, so it sorts directly
                    // ahead of that file.
                    separator.createdTime = fileDate;
                    separator.localTime = DateUtils2.format(separator.createdTime, "yyyyMMddHHmmssSSS");
                    separator.fileName = DateUtils2.formatLongDate(separator.createdTime);
                    separator.type = -200;
                    result.add(separator);
                    ++this.separatorCount;
                }
                // Real files are set to type 0, so their type cannot be taken for a header's.
                file.type = 0;
                result.add(file);
                lastFile = file;
                continue;
            }
            // A file whose time, or whose previous file's time, cannot be parsed is logged and
            // left out of the result. lastFile is not moved forward past it.
            Log.e("CloudAlbum", new StringBuilder().append("Error, No photo time. current(").append(file.localTime).append("), last(").append(lastFile != null ? lastFile.localTime : "noData").append(" )").toString());
        }
        return result;
    }

    /**
     * Holds one grid cell. A cell shows either a date header or a photo, with a play icon for
     * videos.
     */
    public static class ItemViewHolder
    extends SimpleViewHolder {
        ImageView photoView;
        TextView groupNameView;
        TextView photoNumView;
        ImageView videoPlayIcon;
        /**
         * Set by setVideo before showPhoto runs, and read only by showPhoto.
         */
        private boolean video;

        public ItemViewHolder(View view) {
            super(view);
            this.photoView = (ImageView)view.findViewById(R.id.imageViewPhoto);
            this.groupNameView = (TextView)view.findViewById(R.id.groupName);
            this.photoNumView = (TextView)view.findViewById(R.id.photo_num);
            this.videoPlayIcon = (ImageView)view.findViewById(R.id.video_play_icon);
        }

        void showGroupName(String name) {
            // The cell is made visible again, because showPhoto may have hidden it when this
            // holder last showed a file.
            this.itemView.setVisibility(View.VISIBLE);
            this.groupNameView.setText(name);
            this.groupNameView.setVisibility(View.VISIBLE);
            this.photoView.setVisibility(View.GONE);
            this.videoPlayIcon.setVisibility(View.GONE);
        }

        void showPhoto(Uri uri) {
            if (uri != null) {
                this.photoView.setImageURI(uri);
                this.itemView.setVisibility(View.VISIBLE);
            } else {
                // With no image, the cell is made INVISIBLE rather than GONE, so the grid keeps
                // its space.
                this.itemView.setVisibility(View.INVISIBLE);
            }
            this.groupNameView.setVisibility(View.GONE);
            this.videoPlayIcon.setVisibility(this.video ? View.VISIBLE : View.GONE);
        }

        ItemViewHolder setPhotoNumber(int number) {
            // The row number is set only in developer mode.
            if (DeveloperUtils.isDeveloperMode()) {
                this.photoNumView.setText("#" + number);
                this.photoNumView.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }
    }

}
