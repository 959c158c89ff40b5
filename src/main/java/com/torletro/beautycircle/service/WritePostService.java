/*
 * Runs as a foreground Android service that uploads one post's media item per request and reports
 * each outcome through a callback registered under that request id. uploadImage resolves the URI
 * to a file path. A still image goes through a single background upload. A video goes through a
 * chain of tasks: build a request, get upload slots (multipart for files over 5242880 bytes), send
 * the bytes, resolve the download URL, then upload a thumbnail photo that redirects to that URL.
 * All requests share uploadCallbacks (locked on itself), progressCounter, and the notification
 * with id 5454. A client binds, calls registerCallback, then calls uploadImage; results for ids
 * with no registered callback are dropped.
 */
package com.torletro.beautycircle.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.MediaUtility;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class WritePostService extends Service {
    /**
     * Read and written only while synchronized on the map itself, because background upload tasks
     * look up callbacks while the bound client may be registering new ones.
     */
    private final Map<Integer, UploadCallback> uploadCallbacks = new HashMap<>();
    /**
     * One counter for every request and for both the photo and the video paths; it is created in
     * onCreate and never reset, so progress values keep growing across uploads.
     */
    private AtomicInteger progressCounter;
    /**
     * Only the video byte-upload step reports to this listener; the photo path updates the
     * notification alone.
     */
    private ProgressListener progressListener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder and manager are reused so that each notify with id 5454 replaces the foreground
     * notification instead of stacking new ones.
     */
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands out a direct reference to this instance, so only clients in the same
        // process can use it.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent writePostActivityIntent = new Intent(this, WritePostActivity.class);
        // With REORDER_TO_FRONT, tapping the notification brings an existing WritePostActivity
        // forward instead of starting a second one.
        writePostActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent intent = PendingIntent.getActivity(this, 0, writePostActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        progressCounter = new AtomicInteger();

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "WritePostServiceChannelId")
                .setContentTitle(getString(R.string.bc_sharein_creation_dialog_title))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(intent);
        // Notification channels exist only from Android O; there the channel id returned by
        // ensureNotificationChannel replaces the id given to the builder, if the call returns a
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = PfCommon.ensureNotificationChannel("WritePostServiceChannelId","WritePostServiceChannelName", NotificationManager.IMPORTANCE_LOW);
            if (channel != null) {
                notificationBuilder.setChannelId(channel.getId());
            }
        }

        // Run as a foreground service.
        startForeground(5454, notificationBuilder.build());
    }

    /**
     * Returns at once and does the work on background tasks. If the path can't be resolved,
     * whether through an exception or a null result, the service stops itself and no callback is
     * called. The original imageUri, not the file, is passed on to the chosen path.
     */
    public void uploadImage(final int requestId, final Uri imageUri) {
        String imagePath = null;
        try {
            imagePath = FileUtils2.getPath(PfCommon.getContext(), imageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imagePath == null) {
            stopSelf();
            return;
        }

        File file = new File(Objects.requireNonNull(imagePath));
        if (!MediaUtility.isVideo(Uri.fromFile(file))) {
            uploadPhoto(requestId, imageUri);
        } else {
            runUploadChain(requestId, file, imageUri);
        }
    }

    /**
     * run blocks on promisedTask.get(), so the whole upload happens on the PromisedTask's
     * background thread. A null URI ends the task without any callback.
     */
    private void uploadPhoto(final int requestId, final Uri imageUri) {
        new PromisedTask<Void, Void, Void>() {
            @Nullable
            @Override
            protected Void run(@Nullable Void Void) {
                if (imageUri == null) {
                    return null;
                }

                NetworkFile.FileAttachment imageAttachment = NetworkFile.createAttachment(imageUri, ImageUtils.CompressSetting.PostPhoto);

                // If the PostPhoto-compressed attachment can't be built, failure is reported under
                // the same request id.
                if (imageAttachment == null) {
                    notifyUploadFailed(requestId);
                    return null;
                }
                PromisedTask<Void, Void, NetworkFile.UploadFileResult> promisedTask;
                try {
                    promisedTask = NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Photo, imageAttachment);
                    NetworkFile.UploadFileResult result = promisedTask.get();
                    // A null upload result still counts as success and is reported with a null
                    // fileId.
                    final Long fileId = result != null ? result.fileId : null;
                    // The url given to the callback is the string form of the attachment's
                    // metadata, not a value from the upload result.
                    final String url = Objects.requireNonNull(imageAttachment.fileMetadata).toString();

                    synchronized (uploadCallbacks) {
                        // The notification changes only when this request has a callback. The
                        // bar's maximum is the number of registered callbacks and its position is
                        // the counter before the increment: with 2 registered and the counter at
                        // 0, it shows 0 of 2 and the counter becomes 1.
                        if (uploadCallbacks.get(requestId) != null) {
                            if (!uploadCallbacks.isEmpty()) {
                                notificationBuilder.setProgress(uploadCallbacks.size(), progressCounter.getAndIncrement(), false);
                                notificationManager.notify(5454, notificationBuilder.build());
                            }

                            final UploadCallback cb = uploadCallbacks.get(requestId);
                            if (cb != null) {
                                cb.onSuccess(fileId, url);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("Uploading photo exception, " + e);
                    e.printStackTrace();
                    notifyUploadFailed(requestId);
                }
                return null;
            }
        }.execute(null);
    }

    /**
     * The catch only covers errors thrown while the chain is being built, such as buildRequest's
     * TaskError. Failures inside later stages are reported through createPhotoTask's onError
     * instead.
     */
    private void runUploadChain(final int requestId, @NonNull File videoInfo, final Uri imageUri) {
        try {
            wrapRequest(buildRequest(videoInfo))
                    .then(createVideoUploadTask())
                    .then(createUploadTask())
                    .then(createResultUrlTask())
                    .then(createPhotoTask(requestId, imageUri));
        } catch (PromisedTask.TaskError taskError) {
            taskError.printStackTrace();
            notifyUploadFailed(requestId);
        }
    }

    /**
     * The first link of the video chain; it hands the prepared request to createVideoUploadTask.
     */
    private UploadTask wrapRequest(@NonNull UploadRequest request) {
        return new UploadTask(request) {
            @NonNull
            @Override
            protected UploadRequest run(Void v) throws PromisedTask.TaskError {
                return request;
            }
        };
    }

    /**
     * Builds a request with a single video entry and takes localTime from the file's EXIF date.
     * metadata stays null here, so the later steps copy a null onto the response. An
     * IllegalArgumentException from either call is logged and rethrown as a TaskError.
     */
    public UploadRequest buildRequest(@NonNull File videoInfo) throws PromisedTask.TaskError {
        final UploadRequest request = new UploadRequest();
        request.files = new ArrayList<>();

        try {
            Cloud.UploadFileInfo file = new Cloud.UploadFileInfo(videoInfo, Cloud.FileType.video);
            request.localTime = CloudAlbumService.getExifDate(videoInfo.getPath());
            request.files.add(file);
        } catch (IllegalArgumentException e) {
            Log.logException(e);
            throw new PromisedTask.TaskError(e);
        }

        return request;
    }

    private PromisedTask<UploadRequest, Void, Cloud.UploadFileResponse> createVideoUploadTask() {
        return new PromisedTask<UploadRequest, Void, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(final UploadRequest request) throws PromisedTask.TaskError {
                // split large files.
                ArrayList<Cloud.UploadFileInfo> smallFiles = new ArrayList<>();
                final ArrayList<Cloud.UploadFileInfo> largeFiles = new ArrayList<>();

                for (Cloud.UploadFileInfo file : request.files) {
                    // 5242880 bytes is 5 × 1024 × 1024. A null fileSize counts as zero, so such a
                    // file goes to smallFiles.
                    if (Defaults.orZero(file.fileSize) > 5242880L) {
                        largeFiles.add(file);
                    } else {
                        smallFiles.add(file);
                    }
                }
                // With no large files, upload slots are requested for all small files, and
                // metadata and localTime are copied onto the response. multipartList is not set on
                // this branch, so createResultUrlTask takes the single-file branch.
                if (CollectionUtils.isEmpty(largeFiles)) {
                    // Upload small files.
                    return UploadModeTask.await(NetworkFile.requestUpload(new NetworkFile.UploadFileList() {
                        @Override
                        public List<Cloud.UploadFileInfo> getFiles() {
                            return smallFiles;
                        }

                        @Override
                        public String getMediaType() {
                            return "Video";
                        }
                    }).then(new PromisedTask<Cloud.UploadFileResponse, Object, Cloud.UploadFileResponse>() {
                        @Override
                        protected Cloud.UploadFileResponse run(Cloud.UploadFileResponse uploadFileResponse) throws PromisedTask.TaskError {
                            uploadFileResponse.metadata = request.metadata;
                            uploadFileResponse.localTime = request.localTime;
                            return uploadFileResponse;
                        }
                    }));
                }
                // Large files need a multipart upload id first; only after that are slots
                // requested for the small files together with every part of each large file.
                return UploadModeTask.await(NetworkFile.initMultipartUpload(new NetworkFile.MultipartFileList() {
                    @Override
                    public List<Cloud.UploadFileInfo> getMultipartFiles() {
                        return largeFiles;
                    }
                }).then(new PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse>() {
                    @Override
                    protected Cloud.UploadFileResponse run(final Cloud.UploadFileResponse response) throws PromisedTask.TaskError {
                        // Null results end this step with a null response, which is passed on to
                        // the next stage.
                        if (response.results == null) {
                            return null;
                        }
                        // Upload small files after large files getting uploadId.
                        return UploadModeTask.await(NetworkFile.requestUpload(new NetworkFile.UploadFileList() {
                            @Override
                            public List<Cloud.UploadFileInfo> getFiles() {
                                // The parts are built from response.results, the entries returned
                                // by initMultipartUpload, not from the local largeFiles list.
                                return splitIntoParts(smallFiles, response.results);
                            }

                            @Override
                            public String getMediaType() {
                                return "Video";
                            }
                        }).then(new PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse>() {
                            @Override
                            protected Cloud.UploadFileResponse run(Cloud.UploadFileResponse uploadFileResponse) {
                                // multipartList is kept so that createResultUrlTask can complete
                                // the multipart upload later.
                                uploadFileResponse.multipartList = response.results;
                                uploadFileResponse.nonMultipartList = smallFiles;
                                uploadFileResponse.metadata = request.metadata;
                                uploadFileResponse.localTime = request.localTime;
                                return uploadFileResponse;
                            }
                        }));
                    }

                    // split large file into parts and append to small files.
                    private List<Cloud.UploadFileInfo> splitIntoParts(List<Cloud.UploadFileInfo> smallFiles, ArrayList<Cloud.UploadFileInfo> largeFiles) {
                        List<Cloud.UploadFileInfo> uploadFileInfos = new ArrayList<>(smallFiles);
                        for (Cloud.UploadFileInfo file : largeFiles) {
                            int i = 0;
                            // The part count is the file size divided by 5242880, rounded up. For
                            // 12,000,000 bytes, remains goes 12,000,000 → 6,757,120 → 1,514,240 →
                            // below zero, giving parts 1, 2 and 3. A size of zero or null gives no
                            // parts.
                            long remains = Defaults.orZero(file.fileSize);
                            for (; remains > 0; i++) {
                                // Each part is a copy of the server's entry with a 1-based
                                // partNumber.
                                final Cloud.UploadFileInfo part = file.copy();
                                part.partNumber = i + 1;
                                remains -= 5242880L;
                                uploadFileInfos.add(part);
                            }
                        }
                        return uploadFileInfos;
                    }
                }));
            }
        };
    }

    /**
     * Sends the bytes on CloudNetwork.parallelExecutor and waits for it through
     * UploadModeTask.await.
     */
    private PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse> createUploadTask() {
        return new PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(@NonNull final Cloud.UploadFileResponse response) throws PromisedTask.TaskError {
                Log.d("[uploadFiles]");
                return UploadModeTask.await(CloudNetwork.uploadFiles(response, CloudNetwork.parallelExecutor, new CloudNetwork.UploadCallback() {
                    @Override
                    public void onComplete() {
                        // update progress UI
                        if (progressListener != null && response.results != null) {
                            // getAndIncrement returns the old value, so the listener sees one step
                            // less than the bar. With 4 results, the first call reports 0.0 and
                            // the bar then shows 1 of 4. Nothing is reported when no listener is
                            // set.
                            progressListener.onProgress((float) progressCounter.getAndIncrement() / (float) response.results.size());
                            notificationBuilder.setProgress(response.results.size(), progressCounter.get(), false);
                            notificationManager.notify(5454, notificationBuilder.build());
                        }
                    }
                }));
            }
        };
    }

    /**
     * Turns the upload response into the video's download URL. Without a multipart list it takes
     * the first result's download field. With one, it completes the multipart upload first and
     * takes the first result of that response. It returns null when no such entry exists.
     */
    private PromisedTask<Cloud.UploadFileResponse, Void, String> createResultUrlTask() {
        return new PromisedTask<Cloud.UploadFileResponse, Void, String>() {
            @Override
            protected String run(final Cloud.UploadFileResponse response) throws PromisedTask.TaskError {
                if (CollectionUtils.isEmpty(response.multipartList)) {
                    if (response.results != null && response.results.get(0) != null) {
                        return response.results.get(0).download;
                    }
                } else {
                    return UploadModeTask.await(NetworkFile.completeMultipartUpload(new NetworkFile.MultipartFileList() {
                        @Override
                        public List<Cloud.UploadFileInfo> getMultipartFiles() {
                            // A copy of the list is handed over, so the request works on its own
                            // list.
                            return new ArrayList<>(response.multipartList);
                        }
                    }).then(new PromisedTask<Cloud.UploadFileResponse, Void, String>() {
                        @Override
                        protected String run(@NonNull Cloud.UploadFileResponse uploadFileResponse) {
                            if (uploadFileResponse.results != null && uploadFileResponse.results.get(0) != null) {
                                return uploadFileResponse.results.get(0).download;
                            }
                            return null;
                        }
                    }));
                }
                return null;
            }
        };
    }

    /**
     * The last stage of the video chain. It receives the download URL, which may be null, and
     * waits on a nested task that uploads a thumbnail of the original video as a photo whose
     * redirectUrl is that URL.
     */
    private PromisedTask<String, Void, Void> createPhotoTask(final int requestId, final Uri imageUri) {
        return new PromisedTask<String, Void, Void>() {
            @Nullable
            @Override
            protected Void run(@Nullable String url) throws PromisedTask.TaskError {

                return UploadModeTask.await(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String str) throws TaskError {
                        // A thumbnail that can't be decoded is reported as a failure for this
                        // request.
                        Bitmap bitmap = MediaUtility.getVideoThumbnail(PfCommon.getContext(), imageUri);

                        if (bitmap == null) {
                            notifyUploadFailed(requestId);
                            return null;
                        }

                        NetworkFile.FileAttachment imageAttachment = null;
                        try {
                            imageAttachment = NetworkFile.createBitmapAttachment(bitmap, ImageUtils.CompressSetting.PostPhoto, null, null);
                            Objects.requireNonNull(Objects.requireNonNull(imageAttachment).fileMetadata).redirectUrl = Uri.parse(str);
                            PromisedTask<Void, Void, NetworkFile.UploadFileResult> promisedTask = NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Photo, imageAttachment);
                            NetworkFile.UploadFileResult result = promisedTask.get();
                            final Long fileId = result != null ? result.fileId : null;
                            final String url = Objects.requireNonNull(imageAttachment.fileMetadata).toString();

                            // Unlike uploadPhoto, this path reports success without changing the
                            // notification's progress.
                            synchronized (uploadCallbacks) {
                                UploadCallback cb = uploadCallbacks.get(requestId);
                                if (cb != null) {
                                    cb.onSuccess(fileId, url);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Uploading photo exception, " + e);
                            e.printStackTrace();
                            notifyUploadFailed(requestId);
                        }
                        return null;
                    }
                }.execute(url));
            }

            @Override
            protected void onError(int errorCode) {
                // A failed earlier step of the video chain ends here.
                notifyUploadFailed(requestId);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system won't restart the service after killing it; the work
        // arrives through the binder, not through start intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the callbacks are cleared, tasks still running find no callback and report nothing.
        // stopForeground(true) also removes the notification.
        synchronized (uploadCallbacks) {
            uploadCallbacks.clear();
        }
        progressListener = null;
        stopForeground(true);
    }

    /**
     * Does nothing unless the request has a callback. Otherwise it clears the progress bar and
     * sets the failure title on the shared builder; later notifications keep that title, since it
     * is not reset.
     */
    private void notifyUploadFailed(int requestId) {
        synchronized (uploadCallbacks) {
            if (uploadCallbacks.get(requestId) != null) {
                notificationBuilder.setProgress(0, 0, false).setContentTitle(getString(R.string.bc_write_post_message_upload_photo_fail));
                notificationManager.notify(5454, notificationBuilder.build());

                final UploadCallback cb = uploadCallbacks.get(requestId);
                if (cb != null) {
                    cb.onFailure();
                }
            }
        }
    }

    /**
     * A second registration under the same id replaces the earlier callback.
     */
    public void registerCallback(int requestId, UploadCallback callback) {
        synchronized (uploadCallbacks) {
            uploadCallbacks.put(requestId, callback);
        }
    }

    /**
     * One listener for all requests; passing null also stops the video path's notification
     * progress updates.
     */
    public void setProgressListener(ProgressListener callback) {
        progressListener = callback;
    }

    /**
     * Called while holding the lock on uploadCallbacks, and usually on a background task thread,
     * so implementations should not block for long.
     */
    public interface UploadCallback {
        void onSuccess(Long fileId, String url);

        void onFailure();
    }

    public interface ProgressListener {
        /**
         * Receives the counter-over-result-count fraction from createUploadTask.
         */
        void onProgress(Float progress);
    }

    // Starts at construction and yields the given request.
    private static abstract class UploadTask extends PromisedTask<Void, Void, UploadRequest> {
        final UploadRequest request;

        UploadTask(@NonNull UploadRequest request) {
            this.request = request;
            execute(null);
        }
    }


    /**
     * Carries the file list, metadata and EXIF time from buildRequest into createVideoUploadTask,
     * which copies metadata and localTime onto the upload response.
     */
    static class UploadRequest {
        ArrayList<Cloud.UploadFileInfo> files;
        String metadata;
        Date localTime;

        private UploadRequest() {
        }
    }

    /**
     * Bound clients call getService to reach registerCallback, setProgressListener and uploadImage
     * directly.
     */
    public class LocalBinder extends Binder {
        public WritePostService getService() {
            // Return this instance so clients can call its public methods
            return WritePostService.this;
        }
    }
}
