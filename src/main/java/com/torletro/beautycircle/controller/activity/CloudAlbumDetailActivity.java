/*
 * Shows one cloud-album photo or video, identified by intent extras, and offers save, delete,
 * edit, try-it and product-purchase actions on it. onCreate reads the extras, binds the listeners
 * and starts loadFileDetail. Its result fills the URL fields, lookDownloadUrl and metadata, which
 * the click listeners read later. The loading and loaded flags allow one fetch at a time, and
 * after a failed fetch a network broadcast receiver retries. Once the detail list exists, scroll
 * and layout callbacks measure section positions and log each section's first appearance.
 * Downloads run as an Rx Single whose consumers clear downloadTask on the main thread.
 */
package com.torletro.beautycircle.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter.DetailAdapter;
import com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter.SelectableRecyclerAdapter;
import com.torletro.beautycircle.controller.clflurry.CloudAlbumDetailLog;
import com.torletro.beautycircle.controller.clflurry.CloudAlbumUploadLog;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.view.widgetpool.common.DownloadingDialog;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;
import com.renvivel.model.Model;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.network.Download;
import com.pf.common.network.Downloads;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.UrlUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import w.PfImageView;
import ui.dialogs.AlertDialog;

public class CloudAlbumDetailActivity extends BaseActivity {

    /**
     * Built once when the class loads, from the app context's host string. buildRedirectUrl
     * appends an encoded target URL after it.
     */
    public static final String redirectUrlPrefix = "ymk://" + PfCommon.getContext().getString(R.string.host_redirect) + "/?RedirectUrl=";
    private PfImageView thumbView, photoView;
    private TextView dateText;
    private View photoWaitingCursor, videoPlayIcon, videoDownloadIcon;
    private DownloadingDialog progressDialog;
    private View editButton;
    private View tryItButton;

    /**
     * Both stay null until onDone runs. imageUrl comes from the video entry, or else the after
     * entry. originalImageUrl comes from the image entry.
     */
    private String imageUrl, originalImageUrl;
    private String fileType; // photo or video
    private String videoUrl;
    /**
     * A non-null value marks the "with_sku" case for every log call. It also picks the look-based
     * links in the edit listener.
     */
    private String lookDownloadUrl;
    private boolean isVideo;
    /**
     * Filled from the intent extras and passed unchanged to getFileDetail and deleteFile.
     * createdTime also feeds the date label.
     */
    private Long userId, createdTime, version;
    private String fileName, thumbnailUrl;
    /**
     * loading is true while a getFileDetail request is in flight, and loaded is true after a
     * successful onDone. onError clears both so a retry can run.
     */
    private boolean loading, loaded;
    private CloudAlbumDetailMetadata metadata;
    /**
     * Each flag lets its section log only once. onResume resets both.
     */
    private boolean productSectionShown;
    private boolean detailSectionShown;
    /**
     * Screen y-coordinates of the two section header rows, written by updateSectionPositions. They
     * keep their last value, starting at 0, while a header row is not bound.
     */
    private int productSectionTop;
    private int detailSectionTop;

    // Always null, so the detail photo falls back to imageUrl.
    private static String resolveVideoUrl(String filename, Long createdTime) {
        return null;
    }

    private final Handler handler = new Handler();

    /**
     * Holds the subscription to the running download so that cancelling the progress dialog can
     * dispose it.
     */
    private Disposable downloadDisposable;
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network the tap only hides the busy indicator. Nothing is logged, no
            // permission is asked and no download starts.
            if (!NetworkErrorUtils.isNetworkAvailable()) {
                hideBusyIndicator();
                return;
            }

            if (lookDownloadUrl != null) {
                new CloudAlbumDetailLog("download", "with_sku", null, fileType);
            } else {
                new CloudAlbumDetailLog("download", "photo_only", null, fileType);
            }

            // If storage permission is already held, the download starts at once. Otherwise it
            // starts only from onGranted, so a denied request ends with no download.
            if (PermissionRequest.hasAllPermissions(CloudAlbumDetailActivity.this, getStoragePermissions())) {
                downloadDisposable = createDownloadTask().subscribe(downloadSuccessConsumer, downloadErrorConsumer);
                return;
            }

            PermissionRequest request = createStoragePermissionRequest().build();
            request.requestObservable().subscribe(new PermissionRequest.ResultCallback(request) {
                @Override
                public void onGranted() {
                    downloadDisposable = createDownloadTask().subscribe(downloadSuccessConsumer, downloadErrorConsumer);
                }
            }, LogErrorConsumer.INSTANCE);
        }
    };

    private final View.OnClickListener playVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to imageUrl when videoUrl is null. The poster frame size comes from the
            // thumbnail bitmap.
            Uri videoUri = Uri.parse(videoUrl != null ? videoUrl : imageUrl);
            Intents.playVideo(CloudAlbumDetailActivity.this, videoUri, VideoPlayCtrl.ViewType.FULLSCREEN, VideoPlayCtrl.Orientation.PORTRAIT,
                    thumbView.getBitmapWidth(), thumbView.getBitmapHeight(), 0, Uri.parse(thumbnailUrl));
        }
    };

    /**
     * The same one-permission list is used by both the check and the request, so they always
     * agree.
     */
    private static List<String> getStoragePermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PermissionRequest.Builder createStoragePermissionRequest() {
        return PermissionHelperEx.newRequestBuilder(this, R.string.bc_permission_storage_for_save_photo).setPermissions(getStoragePermissions());
    }


    /**
     * Records whether loadReceiver is registered, so that onError, onReceive and onDestroy each
     * register or unregister it at most once.
     */
    private boolean loadReceiverRegistered;
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while still offline are ignored. The first one with a network
            // retries the fetch and unregisters the receiver.
            if (NetworkErrorUtils.isNetworkAvailable() && context != null) {
                loadFileDetail();
                NetworkErrorUtils.unregisterNetworkReceiver(context, loadReceiver);
                loadReceiverRegistered = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_cloud_album_detail);
        defaultBehaviorEnabled = false;

        Bundle bundle = getIntent().getExtras();
        // Without extras every id field stays null and isVideo stays false.
        if (bundle != null) {
            userId = bundle.getLong("UserId");
            fileName = bundle.getString("fileName");
            createdTime = bundle.getLong("createdTime");
            thumbnailUrl = bundle.getString("ThumbnailUrl");
            version = bundle.getLong("version");
            String cloudType = bundle.getString("CloudFileType");
            // Only the exact string "VIDEO" counts as video. A missing or different type is
            // handled as a photo.
            isVideo = "VIDEO".equals(cloudType);
        }

        fileType = isVideo ? "video" : "photo";

        editButton = findViewById(R.id.cloud_album_detail_edit);
        // Hidden until onDone finds photo metadata with an empty filterGuid.
        editButton.setVisibility(View.GONE);

        tryItButton = findViewById(R.id.cloud_album_try_it_button);

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.cloud_album_view);
        scrollView.setOnScrollChangeListener(scrollListener);

        setTopBarTitle("");
        // bindClickListeners also looks up the image views, sets the date and starts the first
        // loadFileDetail. The progress dialog is only needed later, on a save tap.
        bindClickListeners();
        createProgressDialog();

    }

    private void createProgressDialog() {
        // The dialog is created once. Its cancel listener disposes a running download, clears
        // downloadTask and shows a toast, but only when a download was actually still running.
        if (progressDialog == null) {
            progressDialog = new DownloadingDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (downloadDisposable != null && !downloadDisposable.isDisposed()) {
                        downloadDisposable.dispose();
                        // Needed because createDownloadTask refuses to build a task while
                        // downloadTask is non-null. Without this, every later save would fail.
                        downloadTask = null;
                        Toasts.showText(DisplayUtils.getString(R.string.bc_dialog_button_cancel));
                    }
                }
            });
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.cloud_album_detail_save).setOnClickListener(downloadClickListener);

        findViewById(R.id.cloud_album_detail_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lookDownloadUrl != null) {
                    new CloudAlbumDetailLog("delete", "with_sku", null, fileType);
                } else {
                    new CloudAlbumDetailLog("delete", "photo_only", null, fileType);
                }
                showDeleteConfirmDialog();
            }
        });

        // With a look, builds one of two look deep links from metadata. Without one, builds a
        // plain image-edit link. Any exception while building or opening the link is only logged.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (null != lookDownloadUrl) {
                        HttpRequest httpRequest;
                        // hasNoActionType picks the link shape. The share-look form uses version,
                        // guid and downloadurl. The collection form uses MkVer, CoVer, LkGuid and
                        // DlUrl and carries both image URLs.
                        if (CloudAlbumDetailMetadata.hasNoActionType(metadata)) {
                            new CloudAlbumDetailLog("edit", "with_sku", null, fileType);
                            httpRequest = new HttpRequest("ymk://action_getShareLook/?");
                            httpRequest.addFormField("version", metadata.makeupVer);
                            httpRequest.addFormField("guid", metadata.lookGuid);
                            httpRequest.addFormField("filterGuid", metadata.filterGuid);
                            httpRequest.addFormField("downloadurl", lookDownloadUrl);
                            httpRequest.addFormField("imageURL", originalImageUrl);
                            httpRequest.addFormField("SourceType", "cloud_album_edit");
                        } else {
                            httpRequest = new HttpRequest("ymk://action/tryMKCollection/?");
                            httpRequest.addFormField("MkVer", metadata.makeupVer);
                            httpRequest.addFormField("CoVer", metadata.CoVer);
                            // guid is sent only when CoGuid is non-empty, so the link has no empty
                            // guid field.
                            if (!TextUtils.isEmpty(metadata.CoGuid)) {
                                httpRequest.addFormField("guid", metadata.CoGuid);
                            }
                            httpRequest.addFormField("LkGuid", metadata.lookGuid);
                            httpRequest.addFormField("filterGuid", metadata.filterGuid);
                            httpRequest.addFormField("DlUrl", lookDownloadUrl);
                            httpRequest.addFormField("showSelectionMenu", "true");
                            httpRequest.addFormField("SourceType", "cloud_album_edit");
                            httpRequest.addFormField("originalImageURL", originalImageUrl);
                            httpRequest.addFormField("imageURL", imageUrl);
                        }
                        Intents.openUri(CloudAlbumDetailActivity.this, android.net.Uri.parse(httpRequest.buildUrl()));
                    } else {
                        // case: look not found
                        new CloudAlbumDetailLog("edit", "photo_only", null, fileType);
                        HttpRequest httpRequest = new HttpRequest("ymk://action/edit_image_url/?");
                        httpRequest.addFormField("imageURL", imageUrl);
                        Intents.openUri(CloudAlbumDetailActivity.this, android.net.Uri.parse(httpRequest.buildUrl()));
                    }
                } catch (Exception e) {
                    Log.wtf("Edit Photo Error. ", e);
                }
            }
        });

        // Shown only after onDone finds both a look and metadata. It uses the same two link shapes
        // as edit, minus the image URLs, with the source cloud_album_try. The link opens with a
        // transition from the tapped view.
        tryItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new CloudAlbumDetailLog("try_it", "with_sku", null, fileType);
                    HttpRequest httpRequest;
                    if (CloudAlbumDetailMetadata.hasNoActionType(metadata)) {
                        httpRequest = new HttpRequest("ymk://action_getShareLook/?");
                        httpRequest.addFormField("version", metadata.makeupVer);
                        httpRequest.addFormField("guid", metadata.lookGuid);
                        httpRequest.addFormField("filterGuid", metadata.filterGuid);
                        httpRequest.addFormField("downloadurl", lookDownloadUrl);
                        httpRequest.addFormField("SourceType", "cloud_album_try");
                    } else {
                        httpRequest = new HttpRequest("ymk://action/tryMKCollection/?");
                        httpRequest.addFormField("MkVer", metadata.makeupVer);
                        httpRequest.addFormField("CoVer", metadata.CoVer);
                        if (!TextUtils.isEmpty(metadata.CoGuid)) {
                            httpRequest.addFormField("guid", metadata.CoGuid);
                        }
                        httpRequest.addFormField("LkGuid", metadata.lookGuid);
                        httpRequest.addFormField("filterGuid", metadata.filterGuid);
                        httpRequest.addFormField("DlUrl", lookDownloadUrl);
                        httpRequest.addFormField("showSelectionMenu", "true");
                        httpRequest.addFormField("SourceType", "cloud_album_try");
                    }

                    Intents.openUri(CloudAlbumDetailActivity.this, PostPageHelper.PostPageView.withTransition(CloudAlbumDetailActivity.this, v, android.net.Uri.parse(httpRequest.buildUrl())));
                } catch (Exception e) {
                    Log.wtf("Try It Error. ", e);
                }
            }
        });

        photoWaitingCursor = findViewById(R.id.cloud_album_detail_photo_waiting_cursor);
        thumbView = (PfImageView) (findViewById(R.id.cloud_album_thumb_photo));
        photoView = (PfImageView) (findViewById(R.id.cloud_album_detail_photo));
        dateText = (TextView) findViewById(R.id.cloud_album_detail_date);

        // createdTime is a millisecond timestamp and is formatted as a short date.
        dateText.setText(DateUtils2.formatShortDate(new Date(createdTime)));

        videoPlayIcon = findViewById(R.id.video_play_icon);
        videoDownloadIcon = findViewById(R.id.video_download_icon);

        // Loads the thumbnail first so the photo frame gets its size early. The listener removes
        // itself after the first success or failure, so later loads into thumbView do not resize
        // the frame again.
        if (this.thumbnailUrl != null) {
            this.thumbView.setImageLoadingListener(new PfImageView.LoadingListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                    if (thumbView != null)
                        thumbView.setImageLoadingListener(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (thumbView != null)
                        thumbView.setImageLoadingListener(null);

                    if (resource != null) {
                        int width = resource.getWidth();
                        int height = resource.getHeight();

                        resizePhotoView(width, height);
                    }
                    return false;
                }
            });
            this.thumbView.setImageURI(Uri.parse(thumbnailUrl));
        }

        // Both flags start false so that the first loadFileDetail passes its guard.
        loading = false;
        loaded = false;
        loadFileDetail();
    }

    private void showDeleteConfirmDialog() {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };
        new AlertDialog.StyledBuilder(this).useDefaultStyle()
                .setNegativeButton(R.string.bc_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.bc_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The busy indicator stays up until the delete succeeds. Its cancel
                        // listener does nothing.
                        showBusyIndicator(onCancelListener);
                        CloudNetwork.deleteFile(AccountManager.getAccountToken(), version, fileName, createdTime)
                                .then(new PromisedTask<Cloud.CreateDeleteResult, Void, Void>() {
                                    @Override
                                    protected Void run(Cloud.CreateDeleteResult createDeleteResult) {
                                        // Copies the original extras and adds a Delete event type,
                                        // so album listeners can find and drop this item. The page
                                        // then exits.
                                        Bundle extras = new Bundle(getIntent().getExtras());
                                        extras.putString("CloudAlbumEventType", RefreshManager.CloudAlbumEventType.Delete.name());
                                        RefreshManager.albumEvent.notifyListeners(extras);
                                        hideBusyIndicator();
                                        exitToPreviousPage();
                                        finish();
                                        boolean hasSku = !TextUtils.isEmpty(lookDownloadUrl);
                                        new CloudAlbumUploadLog(CloudAlbumUploadLog.deleteType, hasSku ? CloudAlbumUploadLog.withSkuType : CloudAlbumUploadLog.originalType, fileType);
                                        return null;
                                    }

                                    @Override
                                    protected void onError(int errorCode) {
                                        super.onError(errorCode);
                                        // Error 703 opens the file-not-found dialog, which also
                                        // reports a delete. Every other code goes to handleError.
                                        if (errorCode == 703) {
                                            showFileNotFoundDialog();
                                        } else {
                                            handleError(errorCode);
                                        }
                                    }
                                });
                    }
                })
                .setMessage(isVideo ? R.string.delete_cloud_album_video_text : R.string.delete_cloud_album_text)
                .show();
    }

    /**
     * Sets the photo frame's height from the bitmap's aspect ratio. Zero width or height returns
     * early, which also avoids dividing by zero.
     */
    private void resizePhotoView(int width, int height) {
        View photoView = findViewById(R.id.cloud_album_photo_outter);
        if (photoView == null || width == 0 || height == 0)
            return;

        // Landscape: screen width × height ÷ width, in float, then truncated. For example, a
        // screen 1080 wide and a 1600×900 bitmap give 1080 × 900 ÷ 1600 = 607.5, so 607. Portrait
        // or square bitmaps get a square frame as tall as the screen is wide.
        int photoViewHeight = width > height ? (int) ((float) DisplayUtils.getScreenWidth() * height / width) : DisplayUtils.getScreenWidth();
        // The cast requires the frame's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoView.getLayoutParams();
        params.height = photoViewHeight;
        photoView.setLayoutParams(params);
    }

    /**
     * On OK it reports the item as deleted and finishes, so the album treats a missing file the
     * same as a deleted one.
     */
    private void showFileNotFoundDialog() {
        new AlertDialog.StyledBuilder(this).useDefaultStyle()
                .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extras = new Bundle(getIntent().getExtras());
                        extras.putString("CloudAlbumEventType", RefreshManager.CloudAlbumEventType.Delete.name());
                        RefreshManager.albumEvent.notifyListeners(extras);
                        finish();
                    }
                })
                .setMessage(R.string.bc_cloud_album_file_not_found)
                .show();
    }

    /**
     * The guard keeps one request at a time and skips the fetch once a load has succeeded. run
     * builds the adapter from the parsed metadata. deliverResult then posts onDone to the main
     * thread, where the views are filled.
     */
    private void loadFileDetail() {
        if (loading || loaded) {
            return;
        }

        loading = true;
        CloudNetwork.getFileDetail(userId, version, fileName, createdTime)
                .then(new PromisedTask<Cloud.GetCloudFileResult, Void, Cloud.GetCloudFileResult>() {
                    @Override
                    protected Cloud.GetCloudFileResult run(Cloud.GetCloudFileResult fileResult) throws TaskError {
                        // The adapter is stored here and used later by setupDetailList and the
                        // section checks in onDone.
                        detailAdapter = new DetailAdapter(CloudAlbumDetailActivity.this, Model.fromJson(CloudAlbumDetailMetadata.class, fileResult.metadata));
                        return fileResult;
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                        Log.d("errorCode: " + errorCode);

                        if (errorCode == 703) { // photo not found.
                            Toasts.showDebug("Photo Not Found: " + errorCode);
                            showFileNotFoundDialog();
                        } else {
                            handleError(errorCode);
                            // The receiver is registered on the application context, and only
                            // once, so a later connectivity broadcast retries the fetch.
                            if (!loadReceiverRegistered) {
                                NetworkErrorUtils.registerNetworkReceiver(getApplicationContext(), loadReceiver);
                                loadReceiverRegistered = true;
                            }
                        }
                        // Both flags are cleared so that loadReceiver or a later call can fetch
                        // again.
                        loaded = false;
                        loading = false;
                    }

                    // The result is shown on the main thread once the task is done (onDone).
                    @Override
                    protected void deliverResult(final Cloud.GetCloudFileResult fileResult) {
                        super.deliverResult(fileResult);
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onDone(fileResult);
                            }
                        });
                    }

                    // Returns early when the HangupFilters check does not pass, leaving the views
                    // as they are.
                    synchronized protected void onDone(Cloud.GetCloudFileResult fileResult) {
                        if (!HangupFilters.forActivity(CloudAlbumDetailActivity.this).pass()) {
                            return;
                        }

                        Log.d("CloudAlbumDetailActivity", "[getFileDetail] MetaData: " + fileResult.metadata);
                        // The with_sku case and the try-it button need both a look and metadata. A
                        // look without metadata counts as photo_only.
                        if (fileResult.look != null && fileResult.metadata != null) {
                            //case: has look
                            new CloudAlbumDetailLog("show", "with_sku", null, fileType);
                            lookDownloadUrl = fileResult.look.downloadUrl;
                            tryItButton.setVisibility(View.VISIBLE);
                        } else {
                            //case: look not found
                            new CloudAlbumDetailLog("show", "photo_only", null, fileType);
                        }

                        if (fileResult.image != null)
                            originalImageUrl = fileResult.image.downloadUrl;

                        // The video entry wins over the after entry for imageUrl. With neither
                        // entry, imageUrl stays null and the check below shows the file-not-found
                        // dialog.
                        if (fileResult.video != null) {
                            imageUrl = fileResult.video.downloadUrl;
                            videoUrl = resolveVideoUrl(fileName, fileResult.video.createdTime);
                        } else if (fileResult.after != null) {
                            imageUrl = fileResult.after.downloadUrl;
                            videoUrl = resolveVideoUrl(fileName, fileResult.after.createdTime);
                        }

                        Log.d("[getFileDetail] ", imageUrl);

                        if (imageUrl == null) {
                            showFileNotFoundDialog();
                            return;
                        }

                        // Parses metadata again into the field the click listeners read. The edit
                        // button appears only for photos whose metadata has an empty filterGuid.
                        if (fileResult.metadata != null) {
                            metadata = Model.fromJson(CloudAlbumDetailMetadata.class, fileResult.metadata);
                            if (metadata != null && TextUtils.isEmpty(metadata.filterGuid)) {
                                editButton.setVisibility(isVideo ? View.GONE : View.VISIBLE);
                            }
                        }

                        // resolveVideoUrl always returns null, so for videos the download icon is
                        // shown and wired to the same listener as the save button.
                        if (isVideo) {
                            if (videoUrl != null) {
                                videoPlayIcon.setVisibility(View.VISIBLE);
                                videoPlayIcon.setOnClickListener(playVideoListener);
                            } else {
                                videoDownloadIcon.setVisibility(View.VISIBLE);
                                videoDownloadIcon.setOnClickListener(downloadClickListener);
                            }
                        }

                        // When the full image is ready, the thumbnail is hidden, the spinner is
                        // removed and the frame is resized to the full image. On failure only the
                        // spinner is removed.
                        photoView.setImageLoadingListener(new PfImageView.LoadingListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                if (photoWaitingCursor != null) {
                                    photoWaitingCursor.setVisibility(View.GONE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                if (thumbView != null) {
                                    thumbView.setVisibility(View.INVISIBLE);
                                }

                                if (photoWaitingCursor != null) {
                                    photoWaitingCursor.setVisibility(View.GONE);
                                }

                                if (resource != null) {
                                    int width = resource.getWidth();
                                    int height = resource.getHeight();

                                    resizePhotoView(width, height);
                                }
                                return false;
                            }
                        });

                        // A video's preview comes from the after entry, or an empty string when
                        // there is none. A photo loads videoUrl, or else imageUrl.
                        if (isVideo) {
                            photoView.setImageURI(Uri.parse((fileResult.after != null) ? fileResult.after.downloadUrl : ""));
                        } else {
                            photoView.setImageURI(Uri.parse((videoUrl != null) ? videoUrl : imageUrl));
                            // In developer mode, tapping the photo opens imageUrl in the image
                            // viewer.
                            if (DeveloperUtils.isDeveloperMode()) {
                                photoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intents.openImageViewer(CloudAlbumDetailActivity.this, Uri.parse(imageUrl), null, null);
                                    }
                                });
                            }
                        }
                        // The list is set up only after the fields are filled. loaded = true then
                        // blocks any further fetch, including one from loadReceiver.
                        setupDetailList();
                        loaded = true;
                        loading = false;
                    }
                });
    }

    private DetailAdapter detailAdapter;
    private RecyclerView itemRecyclerView;

    /**
     * Acts only when the tapped row shows a visible purchase or more-info view. Otherwise it
     * returns false and leaves the tap unhandled. It opens the purchase link, or the more-info
     * link when the purchase link is empty.
     */
    private final SelectableRecyclerAdapter.ClickHandler detailItemListener = new SelectableRecyclerAdapter.ClickHandler() {
        @Override
        public boolean handle(SelectableRecyclerAdapter.ViewHolder holder) {
            if (!hasVisibleView(holder, R.id.details_purchase) && !hasVisibleView(holder, R.id.details_more_info)) {
                return false;
            }

            final DetailAdapter.Feature2 f2 = detailAdapter.getItem(holder.getAdapterPosition()).feature;
            new CloudAlbumDetailLog("purchase", "with_sku", f2.getSkuItemId(), fileType);

            String purchaseUrl = DetailAdapter.getPurchaseLink(f2.getSku(), f2.getSkuItemId());
            String redirectUrl = DetailAdapter.getMoreInfoLink(f2.getSku(), f2.getSkuItemId());

            Intent intent = createPurchaseIntent(f2.getSkuId(), f2.getSkuItemId(), URI.create(TextUtils.isEmpty(purchaseUrl) ? redirectUrl : purchaseUrl));
            startActivity(intent);
            return true;
        }

        boolean hasVisibleView(SelectableRecyclerAdapter.ViewHolder holder, int id) {
            View v = holder.itemView.findViewById(id);
            return v != null && v.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * Row binding moves the section headers, so every layout pass measures them again.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            reportSectionVisibility();
        }
    };

    private final NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        public void onScrollChange(NestedScrollView nestedScrollView, int lastX, int lastY, int nowX, int nowY) {
            // Scrolls that happen before setupDetailList are ignored, because
            // reportSectionVisibility reads both the list and the adapter.
            if (itemRecyclerView == null || detailAdapter == null) {
                return;
            }
            reportSectionVisibility();
        }
    };

    /**
     * The click handler is registered only for PRODUCT rows. Turning off nested scrolling lets the
     * outer NestedScrollView scroll the whole page, and that fires scrollListener.
     */
    private void setupDetailList() {
        detailAdapter.setClickListener(DetailAdapter.ViewType.PRODUCT.ordinal(), detailItemListener);

        itemRecyclerView = (RecyclerView) findViewById(R.id.cloud_album_detail_items);
        itemRecyclerView.setNestedScrollingEnabled(false);
        itemRecyclerView.setAdapter(detailAdapter);
        itemRecyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Switches the dialog to its saved state on the main thread. The saved file is then handed to
     * MediaScannerConnection so other apps can see it.
     */
    private final Consumer<Pair2.FilePair> downloadSuccessConsumer = new Consumer<Pair2.FilePair>() {
        @Override
        public void accept(Pair2.FilePair filePair) {
            PfCommon.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    downloadTask = null;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showSaved();
                    }
                }
            });
            MediaScannerConnection.scanFile(CloudAlbumDetailActivity.this, new String[]{filePair.getFile().getPath()}, null, null);
        }
    };

    /**
     * Clears downloadTask so the next save can start, and cancels the dialog if it is showing.
     */
    private final Consumer<Throwable> downloadErrorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable err) {
            PfCommon.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    downloadTask = null;
                    // cancel file download dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            });
        }
    };

    @Override
    protected void onPause() {
        // Cancelling here runs the dialog's cancel listener, which disposes a running download.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onPause();
    }

    private Download downloadTask;

    /**
     * Saves to Cloud.sSavePhotoPath plus fileName. The dialog is shown before the check below, so
     * the error path has a dialog to cancel.
     */
    private Single<Pair2.FilePair> createDownloadTask() {
        File saveFile = new File(Cloud.sSavePhotoPath + "/" + fileName);
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setVideo(isVideo);
            progressDialog.show();
        }

        // A task is built only while downloadTask is null and imageUrl is set. A call while a
        // download is pending, or a missing URL, hands back the Throwable below, and
        // downloadErrorConsumer then cancels the dialog.
        if (downloadTask == null && imageUrl != null) {
            // The task starts right away on a new NetworkTaskManager, and observe() exposes its
            // result as a Single.
            downloadTask = new Downloads.RequestBuilder()
                    .setUri(URI.create(imageUrl))
                    .setFile(saveFile)
                    .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                    .start(new NetworkTaskManager());
            return downloadTask.observe();
        }
        return Single.error(new Throwable("mImageUrl is null"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending hideDialogRunnable posts, unregisters a receiver still waiting for the
        // network, and cancels a dialog that is still showing.
        handler.removeCallbacks(hideDialogRunnable);
        if (loadReceiverRegistered) {
            NetworkErrorUtils.unregisterNetworkReceiver(getApplicationContext(), loadReceiver);
            loadReceiverRegistered = false;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private final Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            hideBusyIndicator();
        }
    };

    /**
     * Appends SkuId and SkuItemGuid as form fields to the given URL.
     */
    private static Uri buildSkuUri(String skuId, String skuItemGuid, String redirectUrl) {
        HttpRequest requestUrl = new HttpRequest(redirectUrl);
        requestUrl.addFormField("SkuId", skuId);
        requestUrl.addFormField("SkuItemGuid", skuItemGuid);
        return Uri.parse(requestUrl.buildUrl());
    }

    /**
     * setPackage limits the VIEW intent to this app's own package. For example, an https purchase
     * link becomes redirectUrlPrefix plus the encoded link, with SkuId and SkuItemGuid appended.
     */
    public static Intent createPurchaseIntent(String skuId, String skuItemGuid, URI buyingUrl) {
        Uri uri = buildSkuUri(skuId, skuItemGuid, buildRedirectUrl(buyingUrl));
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(PfCommon.getContext().getPackageName());
    }

    private static String buildRedirectUrl(URI purchaseUrl) {
        String uri = purchaseUrl.toString();
        // ymk links, in any letter case, pass through unchanged. Every other scheme, and a URI
        // with no scheme, is wrapped in redirectUrlPrefix.
        return !"ymk".equalsIgnoreCase(purchaseUrl.getScheme()) ? redirectUrlPrefix + UrlUtils.encode(uri) : uri;
    }

    /**
     * Back always goes through exitToPreviousPage, and returning true reports the back press as
     * handled.
     */
    public boolean handleBackNavigation() {
        exitToPreviousPage();
        return true;
    }

    public void onBackClick() {
        exitToPreviousPage();
        if (lookDownloadUrl != null) {
            new CloudAlbumDetailLog("back", "with_sku", null, fileType);
        } else {
            new CloudAlbumDetailLog("back", "photo_only", null, fileType);
        }
    }

    /**
     * When PfCommon reports this activity as top, the main activity is started on its ME tab
     * before onBackPressed runs.
     */
    private void exitToPreviousPage() {
        if ((PfCommon.isTopActivity(this)))
            Intents.startMainActivity(this, MainActivity.TabPage.ME);
        onBackPressed();
    }

    /**
     * The product section counts as shown when its header is above the content bottom, the detail
     * header is below the top bar, and there are products. For example, with header bottom 150,
     * content bottom 1920, product top 1200 and detail top 1700, both sections log.
     */
    public void reportSectionVisibility() {
        updateSectionPositions();
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);

        // Without a top bar view, the header bottom is taken as 0.
        int headerBottom = getTopBar().getView() != null ? getTopBar().getView().getBottom() : 0;
        int contentBottom = content.getBottom();

        if (productSectionTop < contentBottom && detailSectionTop > headerBottom && !detailAdapter.isProductsEmpty() && !productSectionShown) {
            new CloudAlbumDetailLog("product_show", null, null, fileType);
            productSectionShown = true;
        }

        if (detailSectionTop < contentBottom && !detailAdapter.isDetailsEmpty() && !detailSectionShown) {
            new CloudAlbumDetailLog("detail_show", null, null, fileType);
            detailSectionShown = true;
        }
    }

    /**
     * Walks the rows in order and records the screen y of each section header. It stops at the
     * first row with no bound view holder, leaving the earlier values, and stops after the detail
     * header.
     */
    private void updateSectionPositions() {
        for (int i = 0; i < detailAdapter.getItemCount(); i++) {
            DetailAdapter.FeatureItem item = detailAdapter.getItem(i);
            DetailAdapter.FeatureViewHolder vh = (DetailAdapter.FeatureViewHolder) itemRecyclerView.findViewHolderForAdapterPosition(i);
            if (vh == null || vh.itemView == null) {
                return;
            }
            if (item.viewType == DetailAdapter.ViewType.SECTION_PRODUCT) {
                int[] pos = new int[2];
                vh.itemView.getLocationOnScreen(pos);
                productSectionTop = pos[1];
            }
            if (item.viewType == DetailAdapter.ViewType.SECTION_DETAIL) {
                int[] pos = new int[2];
                vh.itemView.getLocationOnScreen(pos);
                detailSectionTop = pos[1];
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null metadata means the detail has not loaded, which includes the first resume after
        // onCreate. Later resumes log show again and reset both section flags, so sections log
        // once per visit.
        if (metadata == null) {
            return;
        }

        if (lookDownloadUrl != null) {
            new CloudAlbumDetailLog("show", "with_sku", null, fileType);
        } else {
            new CloudAlbumDetailLog("show", "photo_only", null, fileType);
        }

        productSectionShown = false;
        detailSectionShown = false;
        reportSectionVisibility();
    }
}
