/*
 * Uploads the media one upload carries, which is an image (a photo, a doodle or a location
 * snapshot), a voice clip and a video, and records each finished part with the server and in the
 * local database. startUpload starts two threads that overlap: one reads the files, sizes and MD5s
 * into the UploadItemInfo fields and opens the prepare gates, while the other asks the server for
 * upload URLs (step 1), then sends the bytes by HTTP PUT through UploadTask and posts a completion
 * request. A second set of semaphores lets a connection opened right after step 1 be handed to the
 * task that sends the bytes. Per-medium status fields and failReason record how far each part got,
 * and buildUploadContext and applyUploadContext save and restore them so a later startUpload can
 * skip finished steps. Progress and step outcomes reach the caller through UploadListener.
 */
package com.torletro.you.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.UploadUtils.UploadResultType;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

// Coordinates uploading a message's photo, voice and video parts.
public class UploadMediaHelper {

    /**
     * Holds three strings kept in JSON under the keys path, thumb and color. For a doodle, thumb
     * is sent as the small image, path as the big image, and color goes into the image record.
     */
    public static class MediaDescriptor {
        public String path;
        public String thumb;
        public String color;

        /**
         * Reads path, thumb and color in that order. getString throws on the first missing key, so
         * that field and every field after it stay null, and the exception is only printed. For
         * example, JSON that holds only path gives a non-null path and null thumb and color.
         */
        public MediaDescriptor(JSONObject object) {
            try {
                path = object.getString("path");
                thumb = object.getString("thumb");
                color = object.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the three fields as JSON text, or an empty string if building it fails. A null
         * field is left out of the text, because put with a null value removes the key, so reading
         * the text back stops at that key.
         */
        public String toJson() {
            String value = "";
            JSONObject object = new JSONObject();
            try {
                object.put("path", this.path);
                object.put("thumb", this.thumb);
                object.put("color", this.color);
                value = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }
    }

    /**
     * Internal link from each UploadTask back to the helper. It carries progress values and the
     * result of one finished task.
     */
    private interface ProgressListener {
        void onProgress(MediaType type, int progress);

        void onTaskFinished(UploadTask task, boolean success);
    }

    /**
     * Notifications for the caller. onStart follows step 1 whatever its result. onStep2Complete
     * and onStep3Complete follow each part's outcome, success or failure. onProgress follows any
     * progress change. Callers tell success from failure through getPhotoStatus, getVoiceStatus
     * and getVideoStatus.
     */
    public interface UploadListener {
        void onStart(UploadMediaHelper helper);

        void onStep2Complete(UploadMediaHelper helper);

        void onStep3Complete(UploadMediaHelper helper);

        void onProgress(UploadMediaHelper helper);
    }

    /**
     * Selects which semaphores, connection fields, eTag field and progress slot an upload uses.
     * VIDEO_IMG is the video thumbnail, and it shares the small-image connection, smallImageUrl
     * and the small progress slot with SMALL_IMG.
     */
    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG,
    }

    /**
     * Records where the last attempt stopped and is saved by ordinal in the upload context. The
     * voice, video and small *_COMPLETE values make the next run skip sending the bytes and retry
     * only the completion request. For the big image, FAIL_BIG_COMPLETE and FAIL_BIG_UPDATE do the
     * same.
     */
    public enum FailReason {
        FAIL_NONE,
        FAIL_VOICE_UPLOAD,
        FAIL_VOICE_COMPLETE,
        FAIL_VIDEO_UPLOAD,
        FAIL_VIDEO_COMPLETE,
        FAIL_SMALL_UPLOAD,
        FAIL_SMALL_COMPLETE,
        FAIL_BIG_UPLOAD,
        FAIL_BIG_UPDATE,
        FAIL_BIG_COMPLETE
    }

    private final static String TAG = "UploadMediaHelperV2";
    /**
     * Limit that a caller reads through getMaxRetries. prepareUploadMediaVideo replaces it with
     * two per video part.
     */
    private int maxRetries = 2;
    /**
     * The two worker threads run the UploadTasks, so the small and big image tasks, which
     * startUploadSmall starts together, can send at once. The threads that call get() wait outside
     * this pool.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Size, bytes and MD5 of each file, filled by the prepare methods. smallImageInfo holds
     * whichever of the video thumbnail, photo, doodle or snapshot was prepared last.
     */
    private UploadUtils.UploadItemInfo smallImageInfo = null;
    private UploadUtils.UploadItemInfo bigImageInfo = null;
    private UploadUtils.UploadItemInfo voiceInfo = null;
    private UploadUtils.UploadItemInfo videoInfo = null;

    /**
     * Upload targets from the step 1 replies. thumbnailUploadUrl is set by both the photo reply
     * and the video reply, so it serves whichever thumbnail requested it last.
     */
    private String thumbnailUploadUrl = null;
    private String originalUploadUrl = null;
    private String voiceUploadUrl = null;

    /**
     * Part list for the video. It exists only when the constructor found the video file or a saved
     * context restored it.
     */
    private UploadUtils.VideoUploadInfo videoUploadInfo = null;
    /**
     * Completion endpoints from the step 1 replies. Each one is posted after its bytes have been
     * sent.
     */
    private String photoCompleteUrl = null;

    private String voiceCompleteUrl = null;
    private String videoCompleteUrl = null;

    /**
     * Expiry times of the step 1 URLs. startUpload reruns step 1 when any of them falls within the
     * next ten minutes.
     */
    private Date photoTimeout = null;
    private Date voiceTimeout = null;
    private Date videoTimeout = null;
    /**
     * ETags returned by the PUT uploads, or URLs taken from a restored media record. The
     * completion JSON uses them.
     */
    private String smallImageUrl = null;
    private String bigImageUrl = null;
    private String voiceUrl = null;
    private String videoUrl = null;

    /**
     * Path shown in the big image record. It comes from the image item, or it is built from
     * bigImageInfo.path and bigFilePath when empty.
     */
    private String bigImagePath = null;

    /**
     * Local inputs. smallFilePath and bigFilePath are the files that are actually sent: copies
     * made by obtainImages, a doodle's files, the snapshot or the video thumbnail.
     */
    private ImageItem imageItem = null;
    private String smallFilePath = null;
    private String bigFilePath = null;
    private String voiceFilePath = null;
    private VideoItem videoItem = null;
    private MediaDescriptor doodleItem = null;
    private String locationSnapPath = null;
    private String videoFilePath = null;
    /**
     * Album each part goes into. The photo, doodle and snapshot all use albumId.
     */
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;
    /**
     * Media records parsed from the completion replies and stored in the database. The id of
     * voiceRecord is sent as mediaNotes with the photo completion.
     */
    private MediaRecord photoRecord = null;
    private MediaRecord voiceRecord = null;
    private MediaRecord videoRecord = null;
    /**
     * Sends the step 1 and completion requests. Its monitor is also the lock every request waits
     * on until its reply has been handled.
     */
    private FriendsManager friendsClient = new FriendsManager(1);
    private UploadListener uploadListener = null;
    /**
     * Step reached by each medium. Each starts at STEP_1_FAIL, so a fresh helper runs step 1.
     * photoStatus covers the photo, the doodle and the location snapshot alike.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    /**
     * Message whose media this sends. hasMessage follows whether it is non-null and chooses the
     * step 2 flow over the step 3 flow.
     */
    private MessageObj message = null;
    private String messageId = null;
    private String description = null;
    /**
     * Durations as strings. When null they are sent as "0" in the completion JSON.
     */
    private String voiceDuration = null;
    private String videoDuration = null;
    /**
     * Progress of each part from 0 to 100. getTotalProgress adds them up.
     */
    private int smallImageProgress = 0;
    private int bigImageProgress = 0;
    private int voiceProgress = 0;
    private int videoProgress = 0;
    private String chatId = null;
    private String uploadContext = null;
    /**
     * Which parts this upload carries. They decide which prepare, step 1 and upload methods run.
     */
    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    private boolean hasDoodle = false;
    private boolean hasLocationSnap = false;

    /**
     * Last point of failure. A successful completion sets it back to FAIL_NONE.
     */
    private FailReason failReason = FailReason.FAIL_NONE;
    /**
     * Abort state read by checkToAbort. An abort takes effect only when both the flag and the lock
     * are set.
     */
    private boolean aborted = false;
    private Object abortLock = null;
    /**
     * Task started by the voice, video-thumbnail, video or small-image thread. The big image uses
     * pendingTask instead.
     */
    private UploadTask currentTask = null;

    /**
     * Connections opened by buildConnection and taken by UploadTask. buildConnection closes
     * whatever is held here before it opens a new one.
     */
    private HttpURLConnection voiceConnection = null;
    private DataOutputStream voiceOutput = null;
    private HttpURLConnection videoConnection = null;
    private DataOutputStream videoOutput = null;
    private HttpURLConnection smallImageConnection = null;
    private DataOutputStream smallImageOutput = null;
    private HttpURLConnection bigImageConnection = null;
    private DataOutputStream bigImageOutput = null;
    /**
     * Prepare gates, created with no permits. Each prepare method releases one, and every waiter
     * acquires and then releases, so once preparation is done the gate stays open for all later
     * waiters. The count goes from 0 before preparation to 1 after it, and it is 1 again after
     * each acquire and release pair.
     */
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore smallImageSemaphore = new Semaphore(0, true);
    /**
     * Connection gates, listed as voice, video, small image, big image and video thumbnail. Each
     * is created when a connection build starts and released by buildConnection when the build
     * ends, whether or not it connected. A null gate tells UploadTask that no early build
     * happened, so the task builds the connection itself.
     */
    Semaphore bigImageSemaphore = null;
    Semaphore bigSemaphore = null;
    Semaphore progressSemaphore = null;
    Semaphore bigConnSync = null;
    Semaphore bigImageCompleteSemaphore = null;
    /**
     * Count of attempts kept by the caller. Any value above zero makes every UploadTask reopen its
     * connection.
     */
    private int failCount = 0;
    private UploadTask pendingTask = null;
    /**
     * messageLock with bigImageNotified orders the message flow, in which the big-image path waits
     * until the small-image thread has reported step 2. completionLock with fileNotified does the
     * same without a message and holds back the big completion until uploadSmallComplete has run.
     */
    private final Object messageLock = new Object();
    private final Object completionLock = new Object();
    private boolean bigImageNotified = false;
    private boolean fileNotified = false;
    /**
     * True until startUploadSmall first starts the big-image thread.
     */
    private boolean deferredStart = true;
    /**
     * Single listener shared by every UploadTask. It is set in the default constructor, which
     * every other constructor calls first.
     */
    private ProgressListener callback;

    private static final String PerformanceTag = "Upload Performance";
    /**
     * 5 MiB, the size of every video part except possibly the last.
     */
    private final static int CONSTANT_CHUNK_SIZE = 5 * 1024 * 1024;
    /**
     * Buffer size for each write in a video part thread.
     */
    final private static int CHUNK_BUFFER_SIZE = 10 * 1024;// bytes

    /**
     * Builds the task listener, which copies each finished task's result into the helper and
     * starts that part's completion request. Every other constructor calls this one first.
     */
    public UploadMediaHelper() {
        callback = new ProgressListener() {
            @Override
            public void onProgress(MediaType mediaType, int progress) {
                UploadUtils.log(TAG, "[onUploadTaskCallback.onProgress]: ==== start");
                if (uploadListener == null) {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                    return;
                }
                if (mediaType == MediaType.VOICE) {
                    voiceProgress = progress;
                } else if (mediaType == MediaType.SMALL_IMG || mediaType == MediaType.VIDEO_IMG) {
                    smallImageProgress = progress;
                } else if (mediaType == MediaType.BIG_IMG) {
                    bigImageProgress = progress;
                } else {
                    videoProgress = progress;
                }
                uploadListener.onProgress(self());
                UploadUtils.log(TAG, "[onUploadTaskCallback.onProgress]: ==== done !!!");
            }

            @Override
            public void onTaskFinished(UploadTask task, boolean success) {
                UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete]: ==== start");
                if (task.mediaType == MediaType.VOICE) {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Voice, input result=" + success);
                    if (success) {
                        // Each media type stores the finished task's eTag in a different field.
                        // Voice stores it in voiceUrl, video in videoUrl, and the two image types
                        // in smallImageUrl or bigImageUrl.
                        voiceUrl = task.eTag;
                        uploadVoiceComplete();
                    } else {
                        // When the transfer fails, the failure state follows the flow: step 2 with
                        // a message and step 3 without one.
                        voiceResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_VOICE_FAIL : UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                        failReason = FailReason.FAIL_VOICE_UPLOAD;
                    }
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Voice, done");
                } else if (task.mediaType == MediaType.VIDEO) {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + success);
                    if (success) {
                        videoUrl = task.eTag;
                        uploadVideoComplete();
                    } else {
                        videoResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                        failReason = FailReason.FAIL_VIDEO_UPLOAD;
                    }
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, done");
                } else if (task.mediaType == MediaType.VIDEO_IMG) {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + success);
                    if (success) {
                        smallImageUrl = task.eTag;
                        // The thumbnail alone does not finish the video. STEP_2_SUCCESS here lets
                        // startUploadVideoThumb go on to the video file, with or without a
                        // message.
                        videoResult = UploadUtils.UploadResultType.STEP_2_SUCCESS;
                    } else {
                        videoResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                        failReason = FailReason.FAIL_SMALL_UPLOAD;
                    }
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, done");
                } else if (task.mediaType == MediaType.SMALL_IMG) {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Small Photo, input result=" + success);
                    if (success) {
                        smallImageUrl = task.eTag;
                        uploadSmallComplete();
                    } else {
                        photoStatus = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                        failReason = FailReason.FAIL_SMALL_UPLOAD;
                    }
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Small Photo, done");
                } else {
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Big Photo, input result=" + success);
                    if (success) {
                        // Without a message this ETag goes into the big image record. With a
                        // message, the small completion has already sent bigImageInfo's MD5 in its
                        // place.
                        bigImageUrl = task.eTag;
                        uploadBigComplete();
                    } else {
                        // A failed big transfer is recorded only after the small side has
                        // reported, so the small path's own writes to photoStatus come first and
                        // STEP_3_BIG_FAIL is the value left at the end. With a message the small
                        // side is the step 2 report of the small thread, and without one it is
                        // uploadSmallComplete.
                        if (hasMessage) {
                            synchronized (messageLock) {
                                if (!bigImageNotified) {
                                    try {
                                        // One wait is enough here, because the flag checked just
                                        // above covers a notify that came before this point.
                                        messageLock.wait();
                                        photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                        failReason = FailReason.FAIL_BIG_UPLOAD;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                }
                            }
                        } else {
                            synchronized (completionLock) {
                                if (!fileNotified) {
                                    try {
                                        completionLock.wait();
                                        photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                        failReason = FailReason.FAIL_BIG_UPLOAD;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                }
                            }
                        }
                    }
                    UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete] -- Upload Big Photo, done");
                }


                UploadUtils.log(TAG, "[onUploadTaskCallback.onComplete]: ==== done !!!");
            }
        };
    }

    /**
     * Same as the default constructor, but also restores a saved upload context (see getUploadContext).
     */
    public UploadMediaHelper(String url) {
        this();
        setUploadContext(url);
    }

    /**
     * Builds a helper for a message that may carry a location snapshot and nothing else. The
     * photo, voice and video flags stay false. The snapshot counts only if its file exists when
     * the helper is built.
     */
    public UploadMediaHelper(String albumId, MessageObj message, String chatId, String locationSnapPath) {
        this();
        this.albumId = albumId;
        this.message = message;
        this.chatId = chatId;
        this.locationSnapPath = locationSnapPath;

        if (this.locationSnapPath != null && (new File(this.locationSnapPath).exists())) {
            this.hasLocationSnap = true;
        }

        this.hasMessage = (this.message != null);
        // If reading the message id throws, the exception is only logged. messageId stays null and
        // construction still succeeds.
        if (this.message != null) try {
            messageId = this.message.getMessageId();
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", e.getMessage());
        }
    }

    /**
     * Helper for a photo with no message. A null imageItem leaves hasPhoto false and bigImagePath
     * null.
     */
    public UploadMediaHelper(String albumId, ImageItem imageItem) {
        this();
        this.albumId = albumId;
        this.imageItem = imageItem;

        if (this.imageItem != null) {
            this.hasPhoto = true;
            this.bigImagePath = this.imageItem.getPath();
        }
    }

    /**
     * Full constructor. Voice and video count only if their files exist at this moment. The flags
     * are not checked again when startUpload runs later.
     */
    public UploadMediaHelper(
            String albumId,
            ImageItem imageItem,
            String voiceAlbumId,
            String voiceFilePath,
            String videoAlbumId,
            VideoItem videoItem,
            MessageObj message,
            String chatId) {

        this(albumId, imageItem); // related fields are assigned inside this constructor
        this.voiceAlbumId = voiceAlbumId;
        this.videoAlbumId = videoAlbumId;
        this.voiceFilePath = voiceFilePath;
        this.videoItem = videoItem;
        this.message = message;
        this.chatId = chatId;

        // hasVoice depends on the voice file existing on disk, not on voiceAlbumId.
        if (this.voiceFilePath != null && (new File(this.voiceFilePath).exists())) {
            this.hasVoice = true;
        }

        if (this.videoItem != null) {
            String videoPath = this.videoItem.getVideoPath();
            // hasVideo is set and videoUploadInfo is created only when the video file exists. A
            // missing file leaves videoUploadInfo null.
            if (new File(videoPath).exists()) {
                this.hasVideo = true;
                videoUploadInfo = new UploadUtils.VideoUploadInfo();
            }

            // The duration and the path are copied even when the file is missing, so a saved
            // context still names the video.
            videoDuration = String.valueOf(this.videoItem.getDuration());
            videoFilePath = this.videoItem.getVideoPath();
        }

        this.hasMessage = (this.message != null);
        // The description is read first. If that read throws, messageId is not assigned.
        if (this.message != null) try {
            description = this.message.getContentValue("description");
            messageId = this.message.getMessageId();
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", e.getMessage());
        }
    }

    /**
     * Sets the count back to zero. With zero, UploadTask reuses a connection opened during step 1
     * instead of opening a new one.
     */
    public void resetFailCount() {
        failCount = 0;
    }

    /**
     * After each increase, the next UploadTask opens its connection again instead of reusing the
     * one from step 1.
     */
    public void increaseFailCount() {
        ++failCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * 2 by default. For a video it becomes twice the part count, so a three-part video gives 6.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Builds the JSON again from the current fields on each call, so it reflects the latest
     * statuses.
     */
    public String getUploadContext() {
        buildUploadContext();
        return uploadContext;
    }

    /**
     * A null context returns false and leaves uploadContext unchanged. Otherwise the return value
     * comes from applyUploadContext.
     */
    public boolean setUploadContext(String inContext) {
        if (inContext != null) {
            uploadContext = inContext;
            return applyUploadContext();
        } else {
            return false;
        }
    }

    /**
     * Serializes the restart state of this upload into one JSON string, caches it in
     * uploadContext and returns it. applyUploadContext reads the same keys back, so a key renamed
     * here must also be renamed there.
     */
    private String buildUploadContext() {
        // A null field ends up absent or null in the JSON, and isNull is true for it either way.
        // Missing objects and timeouts are stored as empty strings, which hasSavedValue counts as
        // absent.
        Map<String, Object> uploadCtx = new HashMap<>();
        uploadCtx.put("albumId", albumId);
        uploadCtx.put("imageItem", imageItem == null ? "" : imageItem.toJson());
        uploadCtx.put("bigPath", bigFilePath);
        uploadCtx.put("smallPath", smallFilePath);
        uploadCtx.put("voiceAlbumId", voiceAlbumId);
        uploadCtx.put("voicePath", voiceFilePath);
        uploadCtx.put("hasVoice", hasVoice);
        uploadCtx.put("hasPhoto", hasPhoto);
        uploadCtx.put("hasMessage", hasMessage);
        uploadCtx.put("intent_commentText", description);
        uploadCtx.put("voiceDuration", voiceDuration);
        uploadCtx.put("thumbnailURL", thumbnailUploadUrl);
        uploadCtx.put("originalURL", originalUploadUrl);
        // Times are saved as epoch milliseconds from getTime(), or as an empty string when unset.
        uploadCtx.put("photoTimeout", photoTimeout == null ? "" : photoTimeout.getTime());
        uploadCtx.put("photoCompleteURL", photoCompleteUrl);
        uploadCtx.put("voiceUploadURL", voiceUploadUrl);
        uploadCtx.put("voiceTimeout", voiceTimeout == null ? "" : voiceTimeout.getTime());
        uploadCtx.put("voiceCompleteURL", voiceCompleteUrl);
        uploadCtx.put("photoMediaObj", photoRecord == null ? "" : photoRecord.toJson());
        uploadCtx.put("voiceMediaObj", voiceRecord == null ? "" : voiceRecord.toJson());
        // Statuses and the fail reason are saved as enum ordinals. Reordering or inserting
        // constants in UploadResultType or FailReason therefore changes what an older saved
        // context restores.
        uploadCtx.put("photoStatus", photoStatus.ordinal());
        uploadCtx.put("voiceStatus", voiceResult.ordinal());
        uploadCtx.put("failReason", failReason.ordinal());
        uploadCtx.put("messageID", messageId);
        // The item infos are saved through toString(), and applyUploadContext parses that text as
        // JSON.
        uploadCtx.put("smallUploadMedia", smallImageInfo == null ? "" : smallImageInfo.toString());
        uploadCtx.put("bigUploadMedia", bigImageInfo == null ? "" : bigImageInfo.toString());
        uploadCtx.put("voiceUploadMedia", voiceInfo == null ? "" : voiceInfo.toString());
        uploadCtx.put("chatId", chatId);

        // Video
        uploadCtx.put("hasVideo", hasVideo);
        uploadCtx.put("videoItem", videoItem == null ? "" : videoItem.toJson());
        uploadCtx.put("videoAlbumId", videoAlbumId);
        uploadCtx.put("videoDuration", videoDuration);
        uploadCtx.put("videoTimeout", videoTimeout == null ? "" : videoTimeout.getTime());
        uploadCtx.put("videoCompleteURL", videoCompleteUrl);
        uploadCtx.put("videoMediaObj", videoRecord == null ? "" : videoRecord.toJson());
        uploadCtx.put("videoStatus", videoResult.ordinal());
        uploadCtx.put("videoUploadInfo", videoUploadInfo == null ? "" : videoUploadInfo.toJson());

        //Doodle
        uploadCtx.put("hasDoodle", hasDoodle);
        uploadCtx.put("doodleItem", doodleItem == null ? "" : doodleItem.toJson());

        // Location Snap
        uploadCtx.put("hasLocationSnap", hasLocationSnap);
        uploadCtx.put("locationSnapPath", locationSnapPath);

        // The result is also kept in uploadContext, which setUploadContext replaces.
        uploadContext = new JSONObject(uploadCtx).toString();
        return uploadContext;
    }

    /**
     * Restores fields from uploadContext. Each key is applied only if present, non-null and, for
     * saved objects and timeouts, not empty;
     * otherwise the field keeps its current value. Returns true only when the whole context
     * parsed. A JSONException part way through leaves the fields read before it already changed.
     */
    private boolean applyUploadContext() {
        boolean bRet = false;
        if (uploadContext != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(uploadContext);
            } catch (JSONException ex) {
                UploadUtils.logError(TAG, "[applyUploadContext] Parse error. Upload Context="
                        + (null == uploadContext? "NULL" : uploadContext), ex.getMessage());
                return bRet;
            }
            if (jsonObject == JSONObject.NULL) {
                UploadUtils.log(TAG, "[applyUploadContext] Upload Context = null");
            } else {
                try {
                    // Photo
                    if (!jsonObject.isNull("albumId"))
                        albumId = jsonObject.getString("albumId");
                    // Each saved object is JSON text stored inside a string, so it is parsed a
                    // second time here. bigImagePath follows the restored item.
                    if (hasSavedValue(jsonObject, "imageItem")) {
                        imageItem = new ImageItem(new JSONObject(jsonObject.getString("imageItem")));
                        bigImagePath = imageItem.getPath();
                    }
                    if (!jsonObject.isNull("bigPath"))
                        bigFilePath = jsonObject.getString("bigPath");
                    if (!jsonObject.isNull("smallPath"))
                        smallFilePath = jsonObject.getString("smallPath");
                    if (!jsonObject.isNull("voiceAlbumId"))
                        voiceAlbumId = jsonObject.getString("voiceAlbumId");
                    if (!jsonObject.isNull("voicePath"))
                        voiceFilePath = jsonObject.getString("voicePath");
                    if (!jsonObject.isNull("hasVoice"))
                        hasVoice = jsonObject.getBoolean("hasVoice");
                    if (!jsonObject.isNull("hasPhoto"))
                        hasPhoto = jsonObject.getBoolean("hasPhoto");
                    if (!jsonObject.isNull("hasMessage"))
                        hasMessage = jsonObject.getBoolean("hasMessage");
                    if (!jsonObject.isNull("intent_commentText"))
                        description = jsonObject.getString("intent_commentText");
                    if (!jsonObject.isNull("voiceDuration"))
                        voiceDuration = jsonObject.getString("voiceDuration");
                    if (!jsonObject.isNull("thumbnailURL"))
                        thumbnailUploadUrl = jsonObject.getString("thumbnailURL");
                    if (!jsonObject.isNull("originalURL"))
                        originalUploadUrl = jsonObject.getString("originalURL");
                    if (hasSavedValue(jsonObject, "photoTimeout")) {
                        photoTimeout = new Date(jsonObject.getLong("photoTimeout"));
                    }
                    if (!jsonObject.isNull("photoCompleteURL")) {
                        photoCompleteUrl = jsonObject.getString("photoCompleteURL");
                    }
                    if (!jsonObject.isNull("voiceUploadURL")) {
                        voiceUploadUrl = jsonObject.getString("voiceUploadURL");
                    }
                    if (hasSavedValue(jsonObject, "voiceTimeout")) {
                        voiceTimeout = new Date(jsonObject.getLong("voiceTimeout"));
                    }
                    if (!jsonObject.isNull("voiceCompleteURL")) {
                        voiceCompleteUrl = jsonObject.getString("voiceCompleteURL");
                    }
                    if (hasSavedValue(jsonObject, "photoMediaObj")) {
                        photoRecord = new MediaRecord(new JSONObject(jsonObject.getString("photoMediaObj")));
                        // A restored record also brings back the URLs a completion would have
                        // produced, taken from its thumbnail and original entries when they are
                        // present.
                        if (photoRecord.getThumbnail() != null) {
                            smallImageUrl = photoRecord.getThumbnail().url;
                        }
                        if (photoRecord.getOriginal() != null) {
                            bigImageUrl = photoRecord.getOriginal().url;
                        }
                    }
                    if (hasSavedValue(jsonObject, "voiceMediaObj")) {
                        voiceRecord = new MediaRecord(new JSONObject(jsonObject.getString("voiceMediaObj")));
                        // The voice URL is taken from the original URL of the voice record.
                        if (voiceRecord.getOriginal() != null) {
                            voiceUrl = voiceRecord.getOriginal().url;
                        }
                    }
                    // The ordinal is an index into values() and must come from buildUploadContext
                    // with the same constant order. An index outside the array throws
                    // ArrayIndexOutOfBoundsException, not JSONException.
                    if (!jsonObject.isNull("photoStatus"))
                        photoStatus = UploadUtils.UploadResultType.values()[jsonObject.getInt("photoStatus")];
                    if (!jsonObject.isNull("voiceStatus"))
                        voiceResult = UploadUtils.UploadResultType.values()[jsonObject.getInt("voiceStatus")];
                    if (!jsonObject.isNull("failReason"))
                        failReason = FailReason.values()[jsonObject.getInt("failReason")];
                    if (!jsonObject.isNull("messageID")) {
                        messageId = jsonObject.getString("messageID");
                        // Only the id is stored in the context, so the message object is looked up
                        // again by it. hasMessage comes from its own key and does not change with
                        // this lookup.
                        message = DatabaseManager.getMessageDao().getMessage(messageId);
                    }
                    if (hasSavedValue(jsonObject, "smallUploadMedia"))
                        smallImageInfo = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("smallUploadMedia")));
                    if (hasSavedValue(jsonObject, "bigUploadMedia"))
                        bigImageInfo = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("bigUploadMedia")));
                    if (hasSavedValue(jsonObject, "voiceUploadMedia"))
                        voiceInfo = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("voiceUploadMedia")));
                    if (!jsonObject.isNull("chatId"))
                        chatId = jsonObject.getString("chatId");

                    // Video
                    if (!jsonObject.isNull("hasVideo"))
                        hasVideo = jsonObject.getBoolean("hasVideo");

                    if (hasSavedValue(jsonObject, "videoItem")){
                        videoItem = new VideoItem(new JSONObject(jsonObject.getString("videoItem")));
                        videoFilePath = videoItem.getVideoPath();
                    }
                    if (!jsonObject.isNull("videoAlbumId"))
                        videoAlbumId = jsonObject.getString("videoAlbumId");
                    if (!jsonObject.isNull("videoDuration"))
                        videoDuration = jsonObject.getString("videoDuration");
                    if (hasSavedValue(jsonObject, "videoTimeout")) {
                        videoTimeout = new Date(jsonObject.getLong("videoTimeout"));
                    }
                    if (!jsonObject.isNull("videoCompleteURL")) {
                        videoCompleteUrl = jsonObject.getString("videoCompleteURL");
                    }
                    if (hasSavedValue(jsonObject, "videoMediaObj")) {
                        videoRecord = new MediaRecord(new JSONObject(jsonObject.getString("videoMediaObj")));
                        if (videoRecord.getOriginal() != null)
                            videoUrl = videoRecord.getOriginal().url;
                    }
                    if (!jsonObject.isNull("videoStatus"))
                        videoResult = UploadUtils.UploadResultType.values()[jsonObject.getInt("videoStatus")];
                    // Any part list already held is released before the saved one replaces it.
                    if (hasSavedValue(jsonObject, "videoUploadInfo")) {
                        if (videoUploadInfo != null) {
                            videoUploadInfo.release();
                            videoUploadInfo = null;
                        }
                        videoUploadInfo = new UploadUtils.VideoUploadInfo(new JSONObject(
                                jsonObject.getString("videoUploadInfo")));
                    }

                    //Doodle
                    if (!jsonObject.isNull("hasDoodle"))
                        hasDoodle = jsonObject.getBoolean("hasDoodle");
                    if (hasSavedValue(jsonObject, "doodleItem"))
                        doodleItem = new MediaDescriptor(new JSONObject(jsonObject.getString("doodleItem")));

                    // Location Snap
                    if (!jsonObject.isNull("hasLocationSnap")) {
                        hasLocationSnap = jsonObject.getBoolean("hasLocationSnap");
                    }
                    if (!jsonObject.isNull("locationSnapPath")) {
                        locationSnapPath = jsonObject.getString("locationSnapPath");
                    }
                    // Reached only when every key above was applied without a JSONException.
                    bRet = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[applyUploadContext] JSONException =", e.getMessage());
                }
            }
        }

        return bRet;
    }

    // An absent object or timeout is saved as an empty string, so it counts as absent like null.
    private static boolean hasSavedValue(JSONObject object, String key) {
        // isNull is checked first, so a JSON null counts as absent too, and optString runs only on
        // keys that hold a value.
        return !object.isNull(key) && !"".equals(object.optString(key));
    }

    /**
     * Must be set before a resume that reaches a completion-only retry, and before startUploadBig
     * runs. Those paths call onProgress on the listener without checking it for null.
     */
    public void setCallback(UploadListener listener) {
        uploadListener = listener;
    }

    public MediaRecord getPhotoMediaObj() {
        return photoRecord;
    }

    public MediaRecord getVoiceMediaObj() {
        return voiceRecord;
    }

    public MediaRecord getVideoMediaObj() {
        return videoRecord;
    }

    public ImageItem getImageItem() {
        return imageItem;
    }

    public VideoItem getVideoItem() {
        return videoItem;
    }

    public UploadUtils.UploadResultType getPhotoStatus() {
        return photoStatus;
    }

    public UploadUtils.UploadResultType getVoiceStatus() {
        return voiceResult;
    }

    public UploadUtils.UploadResultType getVideoStatus() {
        return videoResult;
    }

    public MessageObj getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Adds four values of 0 to 100 each, so the range is 0 to 400. A photo with a voice at voice
     * 100, small 100 and big 50 reports 250.
     */
    public int getTotalProgress() {
        return smallImageProgress + bigImageProgress + voiceProgress + videoProgress;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Returns at once after starting two threads. One reads the files through prepareUploadMedia
     * and opens the prepare gates. The other runs step 1 if it is needed and then the upload
     * chain. They overlap, and anything that needs prepared data waits on a prepare gate, not on
     * the first thread.
     */
    public void startUpload() {
        Log.d("UploadMediaHelperQueue", "=============== startUpload ==================");
        reset();

        UploadUtils.log(PerformanceTag, "Trace upload proccess >>>>>>>>>>>>>>>>>>>>>>>>>>>");
        UploadUtils.log(PerformanceTag, "1. UploadMediaHelper.startUpload(); ======== start");
        UploadUtils.log(TAG, "[startUpload]: ==== start");
        UploadUtils.log(TAG, "[startUpload]: mHasPhoto =" + hasPhoto + " mHasVoice = " + hasVoice + " mHasVideo = " + hasVideo + " mHasDoodle = " + hasDoodle + " mHasMessage = " + hasMessage + "  mHasLocationSnap = " + hasLocationSnap);
        UploadUtils.log(TAG, "[startUpload]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);

        Thread prepareUploadMedia = new Thread() {
            @Override
            public void run() {
                UploadUtils.log(PerformanceTag, "U.1 startUpload ==> prepareUploadMedia(); ======== start");
                // Prepare for upload
                boolean bRet = prepareUploadMedia();
                UploadUtils.log(PerformanceTag, "U.1 startUpload ==> prepareUploadMedia(); ======== end" + " == " + (bRet ? "OK" : "NG"));
            }
        };
        prepareUploadMedia.start();

        // Check if upload step1 is necessary
        Thread uploadThread = new Thread() {
            public void run() {
                UploadUtils.log(TAG, "[startUpload]: run() ");
                // Step 1 is skipped only when every medium this upload carries has got past
                // STEP_1_FAIL. Doodle, location snap and photo all share photoStatus, so any one
                // of them failing step 1 forces a rerun for all.
                boolean isStep1SkipOK = (!hasVoice || voiceResult != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!hasVideo || videoResult != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!hasDoodle || photoStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!hasLocationSnap || photoStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!hasPhoto || photoStatus != UploadUtils.UploadResultType.STEP_1_FAIL);

                // Check if URL is expired ?
                Date deadline = new Date(new Date().getTime() + 10 * 60 * 1000);
                // A URL counts as expired when it expires before now plus ten minutes. A
                // photoTimeout five minutes ahead is before that deadline and forces step 1, while
                // one twenty minutes ahead does not.
                boolean bNeedStep1Run = (voiceTimeout != null && voiceTimeout.before(deadline)) ||
                        (videoTimeout != null && videoTimeout.before(deadline)) ||
                        (photoTimeout != null && photoTimeout.before(deadline));
                if (bNeedStep1Run) {
                    UploadUtils.log(TAG, "[startUpload]: upload URL expired ### enforce step-1 to re-run");
                    isStep1SkipOK = false;
                }

                // Call Step 1 if necessary
                UploadUtils.UploadResultType eResult;
                if (!isStep1SkipOK) {
                    UploadUtils.log(TAG, "[startUpload]: upload_step1() ");
                    // Step 1 gets new upload URLs and resets the status of each part it reaches.
                    // onStart is called whatever it returned.
                    eResult = uploadStep1();
                    if (uploadListener != null) {
                        UploadUtils.log(PerformanceTag, "1.3 mCallback.onStep1Complete(); ======== start");
                        uploadListener.onStart(self());
                        UploadUtils.log(PerformanceTag, "1.3 mCallback.onStep1Complete(); ======== end");
                    }
                    if (checkToAbort())
                        return;
                    // Any result other than success ends the run here. The failing part keeps
                    // STEP_1_FAIL, so the next attempt runs step 1 again.
                    if (eResult != UploadUtils.UploadResultType.STEP_1_SUCCESS) {
                        UploadUtils.log(TAG, "[startUpload]: ==== done #### fail result = " + eResult);
                        return;
                    }
                } else {
                    UploadUtils.log(TAG, "[startUpload]: upload_step1() ### skipped !!!");
                }


                if (checkToAbort())
                    return;

                // With a message the run can start at step 2, where the small image is completed
                // with the message. Without one it always takes the step 3 flow.
                if (hasMessage) {
                    // Step 2 is needed if any part is fresh from step 1 or failed in step 2. For
                    // example, a voice at STEP_2_VOICE_FAIL with a photo at STEP_2_SUCCESS still
                    // takes the step 2 path, which starts again from the voice.
                    boolean bNeedStep2 = (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) ||
                            (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) ||
                            videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL ||
                            (hasDoodle && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) ||
                            (hasLocationSnap && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) ||
                            (hasPhoto && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL));
                    if (bNeedStep2) {
                        uploadFromStep2ToEnd();
                    } else {
                        uploadFromStep3ToEnd();
                    }
                } else {
                    uploadFromStep3ToEnd();
                }

                UploadUtils.log(TAG, "[startUpload]: ==== done");
            }
        };
        uploadThread.start();
        UploadUtils.log(PerformanceTag, "1. UploadMediaHelper.startUpload(); ===== end");
    }

    // Note: Call this whenever skip one step or before finish any step to check if abort activity.
    private boolean checkToAbort() {
        UploadUtils.log(TAG, "[checkToAbort]: ==== in !!!!");
        boolean bRet = false;
        // Each stage calls this between steps and returns early when it is true, which leaves the
        // statuses as they were.
        if (aborted && abortLock != null) {
            synchronized (abortLock) {
                // Wakes every thread waiting on abortLock so it can see the abort.
                abortLock.notifyAll();
            }
            UploadUtils.log(TAG, "[checkToAbort]: ==== Abort !!!! ");
            bRet = true;
        }
        UploadUtils.log(TAG, "[checkToAbort]: ==== out !!!! bRet = " + bRet);
        return bRet;
    }

    /**
     * Sends the voice file on a new thread and then moves on to the image uploads when the upload
     * carries a photo or a doodle. The method itself returns at once.
     */
    private void startUploadVoice() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVoice]: Reason =" + failReason
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;
                
        new Thread() {
            public void run() {
                if (checkToAbort())
                    return;

                // A run that last failed only at the completion request skips the transfer. Voice
                // progress is set to 100 and the completion is retried with the voiceUrl already
                // held. This path calls uploadListener without a null check.
                if (failReason == FailReason.FAIL_VOICE_COMPLETE) {
                    voiceProgress = 100;
                    uploadListener.onProgress(self());
                    uploadVoiceComplete();
                } else {
                    
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VOICE); // Voice
                    currentTask.setListener(callback);
                    try {
                        // get() holds this thread until doInBackground has returned, and that
                        // includes the completion request started by onTaskFinished, so
                        // voiceResult already holds the completion's outcome afterwards.
                        // doInBackground does not read the string arguments; it takes its URLs
                        // from the fields.
                        currentTask.executeOnExecutor(executor, "", voiceUploadUrl).get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] Exception =", ex.getMessage());
                    }
                    // Cleared whatever the outcome, so the next task starts from null.
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;

                // With a message, a failed voice reports step 2 at once. A successful one reports
                // both steps only when no image follows, because otherwise the image path does the
                // reporting. Without a message the same split applies to step 3.
                if (uploadListener != null) {
                    if (hasMessage) {
                        if (voiceResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else if (!hasPhoto && !hasDoodle) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                            
                            // Voice only, with a message: step 2 success is raised to step 3
                            // success here, because no later stage follows for it.
                            voiceResult = UploadResultType.STEP_3_SUCCESS;
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            uploadListener.onStep3Complete(self());
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    } else if (voiceResult != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    } else if (!hasPhoto && !hasDoodle) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                // A failed voice ends the chain, so the images are not sent in this run.
                if (voiceResult == UploadResultType.STEP_2_VOICE_FAIL
                        || voiceResult == UploadResultType.STEP_3_VOICE_FAIL) {
                    return;
                }

                if (checkToAbort())
                    return;

                if ((hasPhoto || hasDoodle)) {
                    startUploadSmall();
                }
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== end");
    }

    /**
     * Sends the video thumbnail on a new thread and, if that succeeds, starts the video file
     * upload. The thumbnail always goes before the video.
     */
    private void startUploadVideoThumb() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVideoThumb]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {

                if (checkToAbort())
                    return;

                // Completion-only retry. Thumbnail and video progress are both shown as complete,
                // and the video completion is repeated without sending either file again.
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    uploadListener.onProgress(self());
                    uploadVideoComplete();
                } else {

                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VIDEO_IMG); // Video Photo
                    currentTask.setListener(callback);
                    try {
                        // The thumbnail task waits on the video prepare gate, because
                        // prepareUploadMediaVideo is what reads the thumbnail.
                        currentTask.executeOnExecutor(executor, thumbnailUploadUrl, "").get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;
                
                if (uploadListener != null) {
                    if (hasMessage) {
                        // With a message, only a thumbnail failure is reported here. Without one,
                        // onStep3Complete also follows a successful thumbnail, because the value
                        // the callback sets on success is STEP_2_SUCCESS, not STEP_3_SUCCESS.
                        if (videoResult != UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        }
                    } else if (videoResult != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                // A failed thumbnail ends the chain before the video file is sent.
                if (videoResult == UploadResultType.STEP_2_SMALL_FAIL
                        || videoResult == UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }
                
                if (checkToAbort())
                    return;
                
                startUploadVideo();
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== end");
    }

    /**
     * Sends the video file, in one request or in parts, on a new thread and then reports the final
     * step. Nothing else in the chain follows it.
     */
    private void startUploadVideo() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVideo]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {

                if (checkToAbort())
                    return;

                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    if (uploadListener != null) {
                        uploadListener.onProgress(self());
                    }

                    uploadVideoComplete();
                } else {
					// Reaching this point means the thumbnail stage is over, so the small-image
					// slot is shown as full before the video starts.
					smallImageProgress = 100;
					if (uploadListener != null) {
                        uploadListener.onProgress(self());
                    }

                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VIDEO); // Video
                    currentTask.setListener(callback);
                    try {
                        // Both strings are empty. The VIDEO case takes its URL from the first
                        // video part and its file from videoInfo.
                        currentTask.executeOnExecutor(executor, "", "").get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;

                if (uploadListener != null) {
                    if (hasMessage) {
                        // With a message, a successful video reports step 2 and step 3 together
                        // after setting STEP_3_SUCCESS. A failure reports step 2 only.
                        if (videoResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                            
                            videoResult = UploadResultType.STEP_3_SUCCESS;
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            uploadListener.onStep3Complete(self());
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    } else {
                        // Without a message, step 3 is reported whatever the result, and callers
                        // read videoResult to tell which it was.
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                if (videoResult == UploadResultType.STEP_2_VIDEO_FAIL
                        || videoResult == UploadResultType.STEP_3_VIDEO_FAIL) {
                }
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== end");
    }

    /**
     * Starts the small-image upload on a new thread and, on the first call only, the big-image
     * upload on another one, so both transfers share the two-thread executor at the same time.
     */
    private void startUploadSmall() {
        UploadUtils.log("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadSmall]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {
                Thread.currentThread().setName("startUploadSmall thread");
                if (checkToAbort())
                    return;
                
                // Completion-only retry for the small image. The thumbnail is not sent again, and
                // the voice slot is also shown complete because the voice stage came first.
                if (failReason == FailReason.FAIL_SMALL_COMPLETE) {
                    if(hasVoice) {
                        voiceProgress = 100;
                    }
                    smallImageProgress = 100;
                    uploadListener.onProgress(self());
                    uploadSmallComplete();
                } else {
                    // The voice stage is over when this runs, so its slot is set to full before
                    // the small transfer starts.
                    if(hasVoice) {
                        voiceProgress = 100;
                        uploadListener.onProgress(self());
                    }
                    

                    UploadUtils.log("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== start");
                    try {
                        // If construction throws ExceptionInInitializerError, currentTask keeps
                        // its previous value, and the null check below then decides whether a task
                        // runs.
                        currentTask = new UploadTask(MediaType.SMALL_IMG); // small
                        currentTask.setListener(callback);
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExceptionInInitializerError =", e.getMessage());
                    }
                    try {
                        if (currentTask != null)
                            currentTask.executeOnExecutor(executor, thumbnailUploadUrl, originalUploadUrl).get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] cancel upload small task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;

                if (uploadListener != null) {
                    // With a message, the step 2 report is followed by setting bigImageNotified
                    // under messageLock, which releases the big-image path waiting on it.
                    // bigImageNotified is set only inside this listener check.
                    if (hasMessage) {
                        UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                        uploadListener.onStep2Complete(self());
                        synchronized (messageLock) {
                            bigImageNotified = true;
                            messageLock.notify();
                        }
                        UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                    } else if (photoStatus != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                // A small-image failure ends only this thread. The big-image thread started below
                // goes on by itself.
                if (photoStatus == UploadResultType.STEP_2_SMALL_FAIL
                        || photoStatus == UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }
                
                if(checkToAbort())
                    return;
            }
        }.start();
        UploadUtils.log("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== end");
        // startUploadBig runs on the calling thread while the small-image thread is running. The
        // flag is then cleared so a later call does not start it again.
        if(deferredStart)
        {
            startUploadBig();
            deferredStart = false;
        }
    }

    /**
     * Runs the big-image stage on its own thread. It either sends the big file and lets its
     * callback run the completion, or it runs the completion alone, and in both cases it then
     * calls onStep3Complete.
     */
    private void startUploadBig()
    {
        UploadUtils.log("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[startUploadBig]: Reason =" + failReason + " Video = " + videoResult + " Voice = "
                + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) return;

        // startUploadBig returns at once; the big upload and the step 3 callback happen on this
        // thread.
        new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("startUploadBig thread");

                if (checkToAbort()) return;

                // The skip-transfer branch is taken for FAIL_BIG_COMPLETE, for FAIL_BIG_UPDATE,
                // and for any upload with a location snapshot, which has no big file.
                // uploadBigComplete then finishes with the data already held.
                boolean needsDoodleUpdateOnly = (failReason == FailReason.FAIL_BIG_COMPLETE);
                boolean needsUpdateOnly = (failReason == FailReason.FAIL_BIG_UPDATE);

                if (needsDoodleUpdateOnly  || needsUpdateOnly | hasLocationSnap) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    smallImageProgress = 100;
                    uploadListener.onProgress(self());
                    uploadBigComplete();
                } else {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    // Only the voice slot changes before the transfer. Big-image progress comes
                    // from the task after that.
                    uploadListener.onProgress(self());
                    UploadUtils.log("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== start");
                    // Held in pendingTask, not currentTask, because the small-image thread runs at
                    // the same time and uses currentTask.
                    pendingTask = new UploadTask(MediaType.BIG_IMG);
                    pendingTask.setListener(callback);

                    try {
                        // As with the other stages, get() returns only after the task and its
                        // completion request have finished.
                        pendingTask.executeOnExecutor(executor, thumbnailUploadUrl, originalUploadUrl).get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] cancel upload big task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] Exception =", e.getMessage());
                    }
                    pendingTask = null;
                    UploadUtils.log("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== end");
                }

                if (checkToAbort()) return;

                // Step 3 is reported once the big stage ends, even after a failure, and
                // photoStatus tells callers the outcome.
                if (uploadListener != null) {
                    UploadUtils.log("Upload Performance",  "3.2 mCallback.onStep3Complete(); ======== start");
                    uploadListener.onStep3Complete(self());
                    UploadUtils.log("Upload Performance",  "3.2 mCallback.onStep3Complete(); ======== end");

                    UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                }

            }
        }.start();

        UploadUtils.log("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== end");
    }

    /**
     * Asks the server for the voice upload URL, the completion URL and the expiry, and waits on
     * friendsClient's monitor for the reply. On success it starts building the voice connection on
     * another thread, so the transfer can begin on a connection that is already open.
     */
    private void uploadVoiceStep1()
    {
        UploadUtils.log("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 start");
        // Reset first, so every early return and every failed reply leaves STEP_1_FAIL.
        voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;

        if (!hasVoice) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done #### no voice");
            return;
        }
        if (checkToAbort()) return;

        String token = UserSession.getInstance().getToken();
        // The name comes from the voice file at voiceFilePath, which exists whenever hasVoice is set.
        // Only the last path segment is sent as mediaName.
        String newMediaName = (new File(voiceFilePath)).getName();

        List<RequestParam> listUploadMediaParams = new ArrayList<RequestParam>();
        listUploadMediaParams.add(new RequestParam("token", token));
        listUploadMediaParams.add(new RequestParam("albumId", voiceAlbumId));
        listUploadMediaParams.add(new RequestParam("mediaType", "Audio"));
        listUploadMediaParams.add(new RequestParam("mediaName", newMediaName));

        // One-element array so the callback can set the flag. It is read and written under
        // friendsClient's monitor.
        final boolean[] responded = {false};
        UploadUtils.log("Upload Performance", "P3 SendRequest(voice) ==== start ");
        boolean isRequestParsable = friendsClient.sendRequest("media", "uploadMedia", listUploadMediaParams, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String service, String action, String statusCode, String body) {
                if (statusCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (statusCode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");

                    if (parseMediaUploadVoice(body)) {
                        voiceResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;

                        // The voice connection gate exists before the build thread starts, so an
                        // UploadTask that arrives first waits for this build and does not open its
                        // own.
                        bigImageSemaphore = new Semaphore(0, true);
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.log("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== start");
                                boolean ok = buildConnection(voiceUploadUrl, MediaType.VOICE);
                                UploadUtils.log("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();
                    }
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                }

                // Set and notified under the monitor after every reply, success or not, which ends
                // the wait below.
                synchronized (friendsClient) {
                    responded[0] = true;
                    friendsClient.notify();
                }
                UploadUtils.log("Upload Performance", "P3 SendRequest(voice) ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                // Waits only when sendRequest returned true and no response has come yet.
                // Otherwise the method goes on at once, and voiceResult keeps whatever the
                // callback set, or STEP_1_FAIL.
                while (isRequestParsable && !responded[0]) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVoice_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) return;
        UploadUtils.log("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done");
        UploadUtils.log("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== end");
    }

    /**
     * Asks for the video upload URLs for the part count worked out during preparation, after first
     * waiting for that preparation to end. On success it starts two connection builds: one for the
     * thumbnail and, for a single-part video, one for the video itself.
     */
    private void uploadVideoStep1()
    {
        UploadUtils.log("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 start");
        videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;

        if (!hasVideo) {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done #### no video");
            return;
        }
        if (checkToAbort()) return;

        String token = UserSession.getInstance().getToken();
        // A null videoItem sends the name Unknown.
        String newMediaName = (videoItem != null) ? videoItem.getDisplayName() : "Unknown";

        List<RequestParam> listUploadMediaParams = new ArrayList<RequestParam>();
        listUploadMediaParams.add(new RequestParam("token", token));
        listUploadMediaParams.add(new RequestParam("albumId", videoAlbumId));
        listUploadMediaParams.add(new RequestParam("mediaType", "Video"));
        listUploadMediaParams.add(new RequestParam("mediaName", newMediaName));

        // wait until the video has been prepared
        try {
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
            // Preparation must be done first, because partAmount comes from
            // videoUploadInfo.partCount, which prepareUploadMediaVideo sets.
            videoSemaphore.acquire(1);
            videoSemaphore.release(1);
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
            return;
        }

        // videoUploadInfo is read only after the gate above, so it must be set before the preparation
        // permit appears. If it is still null here, a NullPointerException is thrown.
        listUploadMediaParams.add(new RequestParam("partAmount", String.valueOf(videoUploadInfo.partCount)));
        final boolean[] responded = {false};
        UploadUtils.log("Upload Performance", "P3 SendRequest(video) ==== start ");
        boolean isRequestParsable = friendsClient.sendRequest("media", "uploadMedia", listUploadMediaParams, new FriendsManager.FormResponseListener() {

            @Override
            public void onResponse(String service, String action, String statusCode, String body) {
                if (statusCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (statusCode.equals("200")) {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");

                    if (parseMediaUploadVideo(body)) {
                        videoResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;

                        // The thumbnail build creates its connection gate inside buildConnection.
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.log("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== start");
                                boolean ok = buildConnection(thumbnailUploadUrl, MediaType.VIDEO_IMG);
                                UploadUtils.log("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();

                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.log("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== start");
                                boolean ok = false;
                                // In multipart mode each part thread opens its own connection
                                // later, so nothing is built here. The single-part case opens part
                                // 1.
                                if (videoUploadInfo.isMultipart) {
                                    ok = true;
                                } else {
                                    UploadUtils.VideoUploadInfo.Part chunk = videoUploadInfo.getPart(1);
                                    if (chunk != null) {
                                        ok = buildConnection(chunk.url, MediaType.VIDEO);
                                    }
                                }
                                UploadUtils.log("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();
                    }
                } else {
                    UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                }

                synchronized (friendsClient) {
                    responded[0] = true;
                    friendsClient.notify();
                }
                UploadUtils.log("Upload Performance", "P3 SendRequest(voice) ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                while (isRequestParsable && !responded[0]) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVideo_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) return;
        UploadUtils.log("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done");
        UploadUtils.log("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== end");
    }

    /**
     * Runs step 1 for each part in the order photo, voice, video and stops at the first failure,
     * returning that status. For example, if the photo succeeds and the voice reply fails to
     * parse, STEP_1_FAIL is returned and the video request is never sent.
     */
    private UploadUtils.UploadResultType uploadStep1() {
        UploadUtils.log("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 start");

        UploadUtils.UploadResultType result = UploadUtils.UploadResultType.STEP_1_SUCCESS;
        // A doodle or a location snapshot uses the photo request. With none of the three, the
        // result stays STEP_1_SUCCESS.
        if (hasPhoto || hasDoodle || hasLocationSnap) {
            result = uploadPhotoStep1();
        }

        if (result == UploadUtils.UploadResultType.STEP_1_SUCCESS) {
            if (hasVoice) {
                uploadVoiceStep1();
                result = voiceResult != UploadUtils.UploadResultType.STEP_1_SUCCESS ? voiceResult : result;
            }
        }

        if (result == UploadUtils.UploadResultType.STEP_1_SUCCESS) {
            if (hasVideo) {
                uploadVideoStep1();
                result = videoResult != UploadUtils.UploadResultType.STEP_1_SUCCESS ? videoResult : result;
            }
        }

        UploadUtils.log("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 done !!!!!");
        UploadUtils.log("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== end");

        return result;
    }

    /**
     * Starts one chain for the message flow, choosing the first part that still needs step 2: the
     * voice, which goes on into the small and big images, otherwise the images, otherwise the
     * video. Neither the voice chain nor the image chain leads to the video.
     */
    private void uploadFromStep2ToEnd()
    {
        UploadUtils.log("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep2toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== start");
        if (checkToAbort()) return;

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) {
            startUploadVoice();
        } else if ((hasPhoto || hasDoodle || hasLocationSnap) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) {
            startUploadSmall();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            // A video whose thumbnail is still pending starts with the thumbnail. One that failed
            // only in the video transfer sends just the video again.
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb();
            } else {
                startUploadVideo();
            }
        } else {
            UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep2toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }

        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== done !!!!");

        UploadUtils.log("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== end");
    }

    /**
     * Makes the same choice for the flow without a message, this time keyed on step 3 failure
     * values.
     */
    private void uploadFromStep3ToEnd()
    {
        UploadUtils.log("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== start");

        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep3toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult + " Video = " + videoResult);
        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== start");
        if (checkToAbort()) return;

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL)) {
            startUploadVoice();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL)) {
            startUploadSmall();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_BIG_FAIL)) {
            startUploadBig();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb();
            } else {
                startUploadVideo();
            }
        } else {
            UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep3toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }

        UploadUtils.log("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== done !!!!");

        UploadUtils.log("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== end");
    }

	/**
	 * Asks for upload URLs for the single image this upload carries. The photo, doodle and
	 * snapshot share this request and photoStatus. It blocks on friendsClient's monitor until the
	 * reply arrives, then returns the photoStatus the reply produced.
	 */
	private UploadUtils.UploadResultType uploadPhotoStep1() 
	{				
	    UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== start");
	    UploadUtils.log(TAG, "[uploadPhoto_step1]: Reason ="+failReason+" Video = " + videoResult+" Voice = "+voiceResult+" Photo = "+photoStatus+" Video = "+videoResult);
	    UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 start");				
				
	    photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;	 
		
	    if (checkToAbort()) return UploadUtils.UploadResultType.STEP_1_FAIL;
				 	    
	    // With none of the three it returns STEP_1_FAIL, though uploadStep1 does not call it in
	    // that case.
	    if(hasPhoto == false && hasDoodle == false && hasLocationSnap == false)
	    {
	        UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 done ===== no photo or doodle or location snap");				
            return UploadUtils.UploadResultType.STEP_1_FAIL;
	    }
			
		String token = UserSession.getInstance().getToken();
		// Precedence is photo, then doodle, then snapshot. A photo with a snapshot sends mediaType
		// Photo with the image's name. A snapshot alone sends Photo with the snapshot file's name.
		// A doodle sends Doodle as both type and name.
		String mediaType = (hasPhoto)?"Photo":(hasDoodle)?"Doodle":(hasLocationSnap)?"Photo":null;
		String mediaName =  (hasPhoto)?imageItem.getName():(hasDoodle)?"Doodle":(hasLocationSnap)?new File(locationSnapPath).getName():null;
		List<RequestParam> listUploadMediaParams = new ArrayList<RequestParam>();
		listUploadMediaParams.add(new RequestParam("token", token));
		listUploadMediaParams.add(new RequestParam("albumId", albumId));			 
		listUploadMediaParams.add(new RequestParam("mediaType", mediaType));
		listUploadMediaParams.add(new RequestParam("mediaName", mediaName));
						
		photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
						
		final boolean[] responded = {false};
		UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== start "); 
		boolean isInWaitingQueue = friendsClient.sendRequest("media", "uploadMedia", listUploadMediaParams, new FriendsManager.FormResponseListener() {
								    
		    @Override
		    public void onResponse(String service, String action, String statusCode, String jsonStr) 
		    {			         
		        if (statusCode == null) 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode == null");
		        } 
		        else if (statusCode.equals("200")) 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");
										
		            if(parseMediaUploadPhoto(jsonStr))
		            {
		                photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
		                // The semaphores exist before the builders start, so an upload task that
		                // passes the prepare gate first waits for these connections instead of
		                // building a second one on the same slot.
		                progressSemaphore = new Semaphore(0, true);
		                if (hasPhoto || hasDoodle) {
		                    bigConnSync = new Semaphore(0, true);
		                }
		                // The small-image upload always starts after a successful parse. It uses
		                // thumbnailUploadUrl, which parseMediaUploadPhoto has just set.
		                new Thread () {
		                    @Override
		                    public void run()
		                    {  
		                        UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== start");
						
		                        boolean success = buildConnection(thumbnailUploadUrl, MediaType.SMALL_IMG);
		                       	                        
		                        UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== end == "+(success?"OK":"NG"));
		                    }
		                }.start();
			                        	
		                if(hasPhoto || hasDoodle) 
		                {
		                    new Thread () {
		                        @Override
		                        public void run()
		                        {    
		                            UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== start");
					                
		                            boolean success = buildConnection(originalUploadUrl, MediaType.BIG_IMG);
		                                
		                            UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== end == "+(success?"OK":"NG"));
		                        }
		                    }.start();
		                }
		            }
		        } 
		        else 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
		        }

		        synchronized (friendsClient) 
		        {
		            responded[0] = true;
		            friendsClient.notify();
		        }
	                                   
                UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== end ");			
		    }
		});
		    					
		try 
		{ 
            synchronized (friendsClient) 
            {
                // When sendRequest returned false there is no wait, and photoStatus is whatever
                // the callback has set by then, or STEP_1_FAIL.
                while(isInWaitingQueue && !responded[0])
                {
                    friendsClient.wait(); 
                }
            }
		} 
		catch (InterruptedException e2) 
		{
		   e2.printStackTrace();
		   UploadUtils.logError(TAG, "[uploadPhoto_step1] InterruptedException =", e2.getMessage());
		}
		
		UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 done");
				
		UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== end");
		
		// The method returns the outcome of the response, which is also kept in photoStatus.
		return photoStatus;
	}

	/**
	 * Reads the thumbnail and original upload URLs, each under the key "1", then the completion
	 * URL and the expiry. They are read in that order and the first missing one returns false, so
	 * fields read before it keep their new values.
	 */
	private boolean parseMediaUploadPhoto(String jsonStr)
	{
	    UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== start");
        
	    // An abort returns false, which the caller treats like a reply that would not parse.
	    if (checkToAbort()) return false;
	     	    	                                
	    JSONObject obj;
	              
		try 
		{
			obj = new JSONObject(jsonStr);
		} 
		catch (JSONException e1) 
		{
		    UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== new JSONObject(jsonStr) fail... ");
			return false;
		}	                                	               
				
        try 
        {
            JSONObject thumbnail = obj.getJSONObject("thumbnail");
            
            thumbnailUploadUrl = thumbnail.getString("1");                

            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small url' =" + thumbnailUploadUrl);
            } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }
	        	    
	    try 
        {
            JSONObject original = obj.getJSONObject("original");
            
            originalUploadUrl = original.getString("1"); 
                           
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'original url' =" + originalUploadUrl);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }
	    
        try 
        {
            photoCompleteUrl = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }			
        
        try 
        {
            // The timeout is an epoch time in seconds, multiplied by 1000 for Date. 90 seconds
            // would become 90,000 ms.
            long timeout  = obj.getLong("timeout")*1000;
            
            photoTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        
        UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done !!!");
        
        return true;
		
	}	

	/**
	 * Same pattern for the voice reply, which has no thumbnail: the original URL under "1", the
	 * completion URL and the expiry.
	 */
	private boolean parseMediaUploadVoice(String jsonStr)
    {
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== start");
        
        if (checkToAbort()) return false;
                                                     
        JSONObject obj;
                  
        try 
        {
            obj = new JSONObject(jsonStr);
        } 
        catch (JSONException e1) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return false;
        }                                             
        
        try 
        {
            JSONObject original = obj.getJSONObject("original");
            
            voiceUploadUrl = original.getString("1");
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        try 
        {
            voiceCompleteUrl = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }            
        
        try 
        {
            long timeout  = obj.getLong("timeout")*1000;
            
            voiceTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done !!!");
        
        return true;
        
    }

	/**
	 * This reads the video thumbnail URL and the part URLs, then registers the parts with
	 * videoUploadInfo. It returns false on abort or on any missing or mismatched field.
	 */
	private boolean parseMediaUploadVideo(String jsonStr)
    {
        UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== start");
                       
        if (checkToAbort()) return false;
                                                     
        JSONObject obj;
        
        try 
        {
            obj = new JSONObject(jsonStr);
            } 
        catch (JSONException e) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return false;
        }                                             
        
        try 
        {
            // For video, the thumbnail URL is stored in thumbnailUploadUrl, the same field the photo
            // parse uses.
            JSONObject thumbnail = obj.getJSONObject("thumbnail");
            
            thumbnailUploadUrl = thumbnail.getString("1");
        } 
        catch (JSONException e)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small' missing. JSONstr=" + jsonStr);
            
            return false;
        }                    		
        		
        try 
        {
            JSONObject videoUrls = obj.getJSONObject("original");
            // videoUploadInfo must already exist. Its partCount comes from preparation, which
            // ended before the request was sent.
            boolean isMultipartRequest = videoUploadInfo.isMultipart;
            if(isMultipartRequest)
            {
                // The server must return one URL per part, so for a three-part video the original
                // object must hold exactly three keys.
                if (videoUrls.length() != videoUploadInfo.partCount)
                {
                    UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Url size is no expected: " + videoUrls.length());
                    return false;
                }

                // Existing parts are dropped so the new URLs replace them.
                videoUploadInfo.clearParts();

                // every part is a full chunk except a shorter last one
                for (long i = 1; i <= videoUploadInfo.partCount; i++) 
                {
                    try 
                    {
                        int index = Integer.parseInt(i + "");
                        // Take a 12,000,000-byte file in 3 parts. Parts 1 and 2 are 5,242,880
                        // bytes at positions 0 and 5,242,880. Part 3 is 12,000,000 mod 5,242,880,
                        // which is 1,514,240 bytes, at position 10,485,760.
                        long chunkSize = (i == videoUploadInfo.partCount) ? videoInfo.fileSize % CONSTANT_CHUNK_SIZE : CONSTANT_CHUNK_SIZE;
                        // An exact multiple leaves a remainder of 0, so the last part is a full
                        // chunk. 10,485,760 bytes gives two parts of 5,242,880.
                        if(chunkSize == 0)
                        {
                            chunkSize = CONSTANT_CHUNK_SIZE;
                        }
                        long position = (i - 1) * CONSTANT_CHUNK_SIZE;
                        position = position >= 0 ? position : 0;
                        videoUploadInfo.addPart(MediaType.VIDEO, index, videoUrls.getString(i + ""), chunkSize, position, false);
                    } 
                    catch (NumberFormatException e) 
                    {
                        UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Cannot parse url index to int: " + e);
                        return false;
                    }
                }
            }
            else
            {
                try 
                {
                    int index = Integer.parseInt("1");

                    // Single part: the whole file from offset 0, sent to the URL under the key
                    // "1".
                    videoUploadInfo.addPart(MediaType.VIDEO, index, videoUrls.getString("1"), videoInfo.fileSize, 0, false);
                } 
                catch (NumberFormatException e) 
                {
                    UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Cannot parse url index to int: " + e);
                    return false;
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[parseMediaUploadVideo] Exception =", e.getMessage());
                    return false;
                }
            }
        } 
        catch (JSONException e) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        } 

        try 
        {
            videoCompleteUrl = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }            
        
        try 
        {
            long timeout  = obj.getLong("timeout")*1000;
            
            videoTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done !!!");
        
        return true;
    }

	/**
	 * With a message, this sends the small completion with both image records. Without one, it
	 * only marks the small side done for uploadBigComplete.
	 */
	private void uploadSmallComplete()
    {
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadSmall_complete]: ==== start");
                 
        if (checkToAbort()) return;
                                                 
        if(hasMessage)
        {
            // The ETag is compared with the MD5 computed during preparation. A mismatch is only
            // logged, and the completion still goes ahead.
            if(smallImageUrl != null && smallImageInfo != null && !smallImageUrl.equals(smallImageInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadSmall_complete]: ==== small image MD5 mismatch !!! [" + smallImageUrl + "] vs [" + smallImageInfo.md5 + "]");
            }
            
            String smallImageRecordJson = UploadUtils.buildThumbnailJson(smallImageInfo, smallFilePath, smallImageUrl);
                       
            String bigImageRecordJson;
            
            // bigImageInfo is null for a location snapshot, so an empty media record is sent as
            // the original.
            if(bigImageInfo != null)
            {
                // The big image record takes its MD5 from bigImageInfo.
                bigImageUrl = bigImageInfo.md5;
                
                // This can run while the big transfer started alongside it is still going, so the
                // record is built from the prepared data and not from the big upload's result.
                if(bigImagePath == null || bigImagePath.isEmpty())
                {
                    bigImagePath = UploadUtils.buildPath(bigImageInfo.path, bigFilePath);
                }
                
                String doodleColor = null; 
                if(hasDoodle)
                {
                    // hasDoodle needs doodleItem to be set, because its color goes into the image
                    // record.
                    doodleColor = doodleItem.color; 
                }
                
                bigImageRecordJson = UploadUtils.buildImageJson(bigImageInfo, bigFilePath, bigImageUrl, bigImagePath, doodleColor);
            }
            else
            {
                bigImageRecordJson = UploadUtils.emptyMediaJson();
            }
            
            completeSmallUpload(smallImageRecordJson, bigImageRecordJson);
        }
        else // don't have message 
        {
            // Marking the small side done and notifying under completionLock releases
            // uploadBigComplete, which may be waiting on the same lock.
            synchronized (completionLock)    
    		{
    			fileNotified=true;			
    			photoStatus=UploadUtils.UploadResultType.STEP_1_SUCCESS;
    			failReason = FailReason.FAIL_NONE;
    			
    			completionLock.notify();
    		}          
        }
        
        UploadUtils.log(TAG, "[uploadSmall_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== end");
}

	/**
	 * Sends the voice completion with an empty thumbnail record and a voice record built from
	 * voiceInfo, the file path, the ETag and the duration.
	 */
	private void uploadVoiceComplete()
    {
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadVoice_complete]: ==== start");
                       
        if (checkToAbort()) return;
                                        
        String fileInfo = UploadUtils.emptyMediaJson();
                
        String duration = "0";           
        
        if(voiceDuration != null)
        {
            duration = voiceDuration;    
        }
                       
        // voiceInfo is read whenever voiceUrl is set, so preparation must have created it.
        if(voiceUrl != null && !voiceUrl.equals(voiceInfo.md5))
        {
            UploadUtils.log(TAG, "[uploadVoice_complete]: ==== voice file MD5 mismatch !!! [" + voiceUrl + "] vs [" + voiceInfo.md5 + "]");            
        }
         
        String mediaRecordJson = UploadUtils.buildVoiceJson(voiceInfo, voiceFilePath, voiceUrl, duration, "Audio");
               
        completeVoiceUpload(fileInfo, mediaRecordJson);
        
        UploadUtils.log(TAG, "[uploadVoice_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== end");
    }

    /**
     * Builds the thumbnail and video records and sends the video completion. Both ETag checks only
     * log.
     */
    private void uploadVideoComplete()
    {
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadVideo_complete]: ==== start");
                       
        if (checkToAbort()) return;           
            
        if(smallImageUrl != null && smallImageInfo != null && !smallImageUrl.equals(smallImageInfo.md5))
        {
            UploadUtils.log(TAG, "[uploadVideo_complete]: ==== video thumbnail MD5 mismatch !!! [" + smallImageUrl + "] vs [" + smallImageInfo.md5 + "]");            
        }

        // A null smallFilePath is replaced with an empty string before building the thumbnail JSON.
        if (smallFilePath == null)
        {
            smallFilePath = "";
        }

        String json = UploadUtils.buildThumbnailJson(smallImageInfo, smallFilePath, smallImageUrl);

        String audioDuration = (videoDuration == null) ? "0" : videoDuration;

        if (com.pf.common.utility.StringUtils2.isEmpty(videoInfo.md5))
        {
            UploadUtils.log(TAG, "[uploadVideo_complete]: ==== there is no video file MD5 in mVideoUploadMedia  !!!");
        }
        else
        {
            // When videoInfo has an MD5, videoUrl must be non-null here, because equals is called
            // on it.
            if (! videoUrl.equals(videoInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadVideo_complete]: ==== video file MD5 mismatch !!! [" + videoUrl + "] vs [" + videoInfo.md5 + "]");
            }
        }

        long videoTimeInMillisecond = 0;
        long totalDuration = 0;
        // Both duration values stay 0 when the item carries no duration information.
        if (videoItem != null && videoItem.hasDurationInfo())
        {
            videoTimeInMillisecond = videoItem.getDurationMs();
            totalDuration = videoItem.getTotalDuration();
        }
        String videoJson = UploadUtils.buildVideoJson(videoInfo, videoFilePath, videoUrl, audioDuration, "None", videoTimeInMillisecond, totalDuration);
        completeVideoUpload(json, videoJson);
                 
        UploadUtils.log(TAG, "[uploadVideo_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== end");
    }

    /**
     * Ends the big-image stage. With a message no request is sent, because the small completion
     * already carried the big record, so this only waits for that report and raises the status.
     * Without a message it sends the completion for both images once the small side is done.
     */
    private void uploadBigComplete()
    {
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadBig_complete]: ==== start");
                       
        if (checkToAbort()) return;
        
        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] in");

        if(hasMessage)
        {
            Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for mMessageSentSync");
	        synchronized (messageLock)
	        {
	            Log.d("UploadMediaHelperQueue", "[uploadBig_complete] get mMessageSentSync");
	
	            if(!bigImageNotified)
	            {
	                try 
	                {
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for sending message");
	
	                    messageLock.wait();
                        
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent");
	                    
	                    // Only a successful step 2 is raised to step 3. Any failure status the
	                    // small completion set is kept.
	                    if (photoStatus == UploadUtils.UploadResultType.STEP_2_SUCCESS) {
	                        photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
	                        failReason = FailReason.FAIL_NONE;
	                    }
	                    
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] end, mPhotoStatus = " + photoStatus);
	                } 
	                catch (InterruptedException e) 
	                {
	                    e.printStackTrace();
	                }
	            }
	            else
	            {
	                Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent before big img complete");
	                
	                if (photoStatus == UploadUtils.UploadResultType.STEP_2_SUCCESS) {
	                    photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
	                    failReason = FailReason.FAIL_NONE;
	                }
	            }
	        }    		
        }
        else // don't have message 
        {                
            if(smallImageUrl != null && smallImageInfo != null && !smallImageUrl.equals(smallImageInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadBig_complete]: ==== small image MD5 mismatch !!! [" + smallImageUrl + "] vs [" + smallImageInfo.md5 + "]");            
            }
            
            if(bigImageUrl != null && bigImageInfo != null && !bigImageUrl.equals(bigImageInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadBig_complete]: ==== big image MD5 mismatch !!! [" + bigImageUrl + "] vs [" + bigImageInfo.md5 + "]");            
            }
            
            String smallImageRecordJson = null;
            
            // smallImageRecordJson stays null when smallFilePath is null.
            if(smallFilePath != null)
            {
                smallImageRecordJson = UploadUtils.buildThumbnailJson(smallImageInfo, smallFilePath, smallImageUrl);
            }
            
            if(bigImagePath == null || bigImagePath.isEmpty())
            {    
                // A null bigImageInfo makes the path base an empty string.
                bigImagePath = UploadUtils.buildPath((bigImageInfo == null)?"":bigImageInfo.path, bigFilePath);                    
            }
            
            String doodleColor = null; 
            if(hasDoodle)
            {
                doodleColor = doodleItem.color; 
            }
                    
            // The records are built before the wait, so they use the field values as they are now,
            // not as they are after the small side finishes.
            String bigImageRecordJson = UploadUtils.buildImageJson(bigImageInfo, bigFilePath, bigImageUrl, bigImagePath, doodleColor);
        
            // With no message, big completion runs under completionLock and only after
            // uploadSmallComplete has set fileNotified. This orders the small completion first.
            // The flag covers the case where the small side finished before this wait began.
            synchronized (completionLock)
            {
                if(!fileNotified)
                {   
                    try 
                    {
                        completionLock.wait();
                    } 
                    catch (InterruptedException e) 
                    {
                        e.printStackTrace();
                    }
                }
              
                // Runs after the wait, or at once if fileNotified was already true. The flag is
                // not cleared here, so a later call on the same helper does not wait.
                completeBigUpload(smallImageRecordJson, bigImageRecordJson);	        
            }    				  
        }
         
        UploadUtils.log(TAG, "[uploadBig_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== end");
    }

    // report voice upload completion to server
    private void completeVoiceUpload(
            String thumbnailJson,
            String originalJson) {
        // Posts the voice completion and blocks until the reply has set voiceResult and
        // failReason.
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== start");

        if (checkToAbort())
            return;
        // create form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();
        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", thumbnailJson));
        listRP.add(new RequestParam("original", originalJson));
        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final boolean[] responded = {false};
        friendsClient.postForm(voiceCompleteUrl, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String service, String action,
                                        String statusCode, String text) {
                // The failure status is written first and replaced only when a 200 reply parses. A
                // null code, any other code or a body that does not parse all leave
                // FAIL_VOICE_COMPLETE, so the next attempt retries only this request. Whether it
                // is step 2 or step 3 depends on hasMessage or hasPhoto.
                if (hasMessage || hasPhoto) {
                    voiceResult = (UploadUtils.UploadResultType.STEP_2_VOICE_FAIL);
                } else {
                    voiceResult = (UploadUtils.UploadResultType.STEP_3_VOICE_FAIL);
                }

                failReason = FailReason.FAIL_VOICE_COMPLETE;
                if (statusCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statuscode == null");
                }
                else if (statusCode.equals("200") == false) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = " + statusCode);
                }
                else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = 200 OK!!");
                    /* ------------------ handle voice upload result ------------------ */
                    if (parseVoiceUploadResult(text)) {
                        voiceResult = hasMessage || hasPhoto ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }
                synchronized (friendsClient) {
                    responded[0] = true;
                    friendsClient.notify();
                }
                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                // Unlike step 1, this wait does not depend on a return value from postForm. It
                // ends only when the callback sets the flag.
                while (!responded[0]) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_voice] InterruptedException =", e1.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_voice]: ==== done !!!");
    }

    // report video upload completion to server
    private void completeVideoUpload(
            String thumbnailJson,
            String originalJson) {
        // Posts the video completion with the part count, and the transcode flag when the item is
        // transcoded, then blocks until the reply has set videoResult.
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== start");

        if (checkToAbort()) {
            return;
        }
        //  form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();
        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", thumbnailJson));
        listRP.add(new RequestParam("original", originalJson));
        // videoUploadInfo must be set before video completion, because partAmount is read from
        // it.
        listRP.add(new RequestParam("partAmount", String.valueOf(videoUploadInfo.partCount)));
        // mark transcoded video files
        if (videoItem != null && videoItem.isTranscoded()) {
            listRP.add(new RequestParam("transcode", "1"));
        }
        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final boolean[] responded = {false};
        friendsClient.postForm(videoCompleteUrl, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String service, String action,
                                        String statusCode, String text) {
                // Same fail-first pattern as the voice completion. Here hasMessage alone chooses
                // step 2 or step 3.
                videoResult = (hasMessage ?
                            UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL);

                failReason = FailReason.FAIL_VIDEO_COMPLETE;
                if (statusCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statuscode == null");
                }
                else if (statusCode.equals("200") == false) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = " + statusCode);
                }
                else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: statusCode = 200 OK!!");
                    /* ------------------ handle video upload result ------------------ */
                    if (parseVideoUploadResult(text)) {
                        videoResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }
                synchronized (friendsClient) {
                    responded[0] = true;
                    friendsClient.notify();
                }
                UploadUtils.log("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                while (!responded[0]) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_video] InterruptedException =", e1.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_video]: ==== done !!!");
    }

    /**
     * Posts the photo completion for the message flow with both image records, the description and
     * the voice record's id, then waits. The reply leaves STEP_2_SUCCESS, or STEP_2_SMALL_FAIL
     * with FAIL_SMALL_COMPLETE.
     */
    private void completeSmallUpload(
            String thumbnailJson,
            String originalJson) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== start");

        if (checkToAbort())
            return;

        String strMediaId = null;
        String strDescription = this.description;

        // On this path hasMessage is false, so the status set is always STEP_3_SMALL_FAIL.
        // uploadSmallComplete calls this method only with a message.
        if (!hasMessage) {
            photoStatus = hasMessage?
                    UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
            failReason = FailReason.FAIL_SMALL_COMPLETE;
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small] out === none message case");
            return;
        }

        // voiceRecord is set only by a successful parseVoiceUploadResult. With hasVoice, the
        // voice completion must have succeeded before this runs, or getMediaId throws.
        if (hasVoice) {  strMediaId = String.valueOf(voiceRecord.getMediaId()); }

        //  form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();

        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", thumbnailJson));
        listRP.add(new RequestParam("original", originalJson));

        if(strDescription != null)
            listRP.add(new RequestParam("description", strDescription));

        if(strMediaId != null)
            listRP.add(new RequestParam("mediaNotes", strMediaId));
        UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
        final boolean[] responded = {false};
        friendsClient.postForm(photoCompleteUrl, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String service, String action,
                                        String statusCode, String text) {
                photoStatus = (hasMessage ?
                            UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL);
                failReason = FailReason.FAIL_SMALL_COMPLETE;
                if (statusCode == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statuscode == null");
                }
                else {
                    UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small] statusCode=" + statusCode);
                    if (statusCode.equals("200") == false) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statusCode = " + statusCode);
                    } else {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: statusCode = 200 OK!!");
                        /* ------------------ handle photo upload result ------------------ */
                        if (parsePhotoUploadResult(text, true)) {
                            photoStatus = hasMessage ?
                                    UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            failReason = FailReason.FAIL_NONE;
                        }
                    }
                }
                synchronized (friendsClient) {
                    responded[0] = true;
                    friendsClient.notify();
                }
                UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                while (!responded[0]) {
                    friendsClient.wait();
                }
            }
        } catch(InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_small] InterruptedException =", e1.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_small]: ==== done !!!");
    }

    /**
     * Posts the completion for an upload without a message, carrying both image records, the
     * description and the voice record's id, and waits for the reply. With a message it sends
     * nothing.
     */
    private void completeBigUpload(
            String thumbnailJson,
            String originalJson) {
        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== start");

        if (checkToAbort()) {
            return;
        }

        String strMediaId = null;
        String strDescription = this.description;

        boolean bContinue = true;
        if (hasMessage) {
            bContinue = false;
            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== should not run into this path !!!!");
        }

        if (bContinue) {
            if (hasVoice) {
                // Same precondition as the small path: voiceRecord must hold the stored voice
                // record when hasVoice is set.
                strMediaId = String.valueOf(voiceRecord.getMediaId());
            }

            //  form upload text key-value pair
            String strToken = UserSession.getInstance().getToken();
            List<RequestParam> listRP = new ArrayList<RequestParam>();

            listRP.add(new RequestParam("token", strToken));
            listRP.add(new RequestParam("thumbnail", thumbnailJson));
            listRP.add(new RequestParam("original", originalJson));

            if (strDescription != null) {
                listRP.add(new RequestParam("description", strDescription));
            }
            if (strMediaId != null) {
                listRP.add(new RequestParam("mediaNotes", strMediaId));
            }

            // A second abort check, after the form is built and before the request goes out.
            if (checkToAbort()) {
                return;
            }
            UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== start ");
            final boolean[] responded = {false};
            friendsClient.postForm(photoCompleteUrl, listRP, new FriendsManager.FormResponseListener() {
                @Override
                public void onResponse(String service, String action,
                                            String statusCode, String text) {
                    // The big path always reports step 3, on both failure and success. The
                    // status is set once, after the parse, so the small-image thread never reads
                    // a failure that is only passing.
                    boolean parsed = false;
                    if (statusCode == null) {
                        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statuscode == null");
                    } else {
                        if (statusCode.equals("200") == false) {
                            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big] statusCode=" + statusCode);
                        } else {
                            UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: statusCode = 200 OK!!");
                            /* ------------------ handle photo upload result ------------------ */
                            parsed = parsePhotoUploadResult(text, false);
                        }
                    }
                    failReason = parsed ? FailReason.FAIL_NONE : FailReason.FAIL_BIG_COMPLETE;
                    photoStatus = parsed ? UploadUtils.UploadResultType.STEP_3_SUCCESS : UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                    synchronized (friendsClient) {
                        responded[0] = true;
                        friendsClient.notify();
                    }
                    UploadUtils.log("Upload Performance", "P3 completeUploadMedia() ==== end ");
                }
            });

            try {
                synchronized (friendsClient) {
                    while (!responded[0]) {
                        friendsClient.wait();
                    }
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_big] InterruptedException =", e1.getMessage());
            }
        }

        UploadUtils.log("UploadMediaHelperV2", "[do_phase3_big]: ==== done !!!");
    }

    /**
     * Turns the result object of a completion reply into photoRecord, sets its size, points the
     * small or big entry at the local file, caches the download URL against the uploaded file and
     * inserts the record. It returns true only after the insert. A bad reply, a missing result, a
     * null record or any exception returns false.
     */
    private boolean parsePhotoUploadResult(String text, boolean bSmall) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== start");

        if (checkToAbort())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject photoJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            photoJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add photo media for the completion
        try {
            photoRecord = MediaParser.parseMedia(albumId, photoJason);
            if (photoRecord != null) {
                // The size comes from the big image when one was prepared. Otherwise it comes from
                // the small image, scaled so the longer side is 1280.
                if (bigImageInfo != null) {
                    photoRecord.setWidth(bigImageInfo.width);
                    photoRecord.setHeight(bigImageInfo.height);
                } else if (smallImageInfo != null) {
                    // scale the longer side to 1280
                    float fScale = 1280.0F
                            / ((smallImageInfo.width > smallImageInfo.height) ? smallImageInfo.width : smallImageInfo.height);
                    // A 320 by 240 thumbnail gives fScale 4, so 1280 by 960, and a 240 by 320 one
                    // gives 960 by 1280. A square one takes the else branch and becomes 1280 by
                    // 1280.
                    if (smallImageInfo.width > smallImageInfo.height) {
                        photoRecord.setWidth(1280);
                        photoRecord.setHeight(Math.round(smallImageInfo.height * fScale));
                    } else {
                        photoRecord.setWidth(Math.round(smallImageInfo.width * fScale));
                        photoRecord.setHeight(1280);
                    }
                }
                if (bSmall) {
                    String downloadURL = photoRecord.getThumbnail().downloadUrl;

                    // The cache entry is keyed on the download URL and filled from the uploaded
                    // file. The file is then passed to deleteFile and smallFilePath is cleared, so
                    // later code sees no thumbnail file.
                    GlideUtils.setCache(PfCommon.getContext(), downloadURL, smallFilePath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== small = downloadURL = " + downloadURL);

                    StringUtils2.deleteFile(smallFilePath);
                    smallFilePath = null;
                    // point to the local file
                    String localPath = hasDoodle ? doodleItem.thumb : (hasLocationSnap ? locationSnapPath : imageItem.getPath());
                    photoRecord.getThumbnail().localPath = localPath;
                } else {
                    String downloadURL = photoRecord.getOriginal().downloadUrl;

                    GlideUtils.setCache(PfCommon.getContext(), downloadURL, bigFilePath);
                    UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== big = downloadURL = " + downloadURL);

                    StringUtils2.deleteFile(bigFilePath);
                    bigFilePath = null;
                    // A doodle uses its own big file. Otherwise the image item's path is used, so
                    // imageItem must be set when there is no doodle.
                    String localPath = hasDoodle ? doodleItem.path : imageItem.getPath();
                    photoRecord.getOriginal().localPath = localPath;
                }

                DatabaseManager.getMediaDao().insert(photoRecord);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    /**
     * Parses a voice completion reply into voiceRecord and stores it. The same false cases
     * apply as for photos. A null voiceFilePath throws inside the try and returns false.
     */
    private boolean parseVoiceUploadResult(String text) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== start");

        if (checkToAbort())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject mediaJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            mediaJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add media for the completion
        try {
            voiceRecord = MediaParser.parseMedia(voiceAlbumId, mediaJason);
            if (voiceRecord != null) {
                // The local path is the app media folder plus the voice file's name, not voiceFilePath
                // itself.
                Context context = PfCommon.getContext();
                String destVoicePath = StringUtils2.getMediaFolder(context) + File.separator +
                        new File(voiceFilePath).getName();
                voiceRecord.getOriginal().localPath = destVoicePath;
                DatabaseManager.getMediaDao().insert(voiceRecord);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    /**
     * Parses a video completion reply into videoRecord and stores it, with videoFilePath as the
     * original's local path. The same false cases apply as for photos.
     */
    private boolean parseVideoUploadResult(String text) {
        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== start");

        if (checkToAbort())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject mediaJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            mediaJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add media for the completion
        try {
            videoRecord = MediaParser.parseMedia(videoAlbumId, mediaJason);
            if (videoRecord != null) {
                videoRecord.getOriginal().localPath = videoFilePath;
                DatabaseManager.getMediaDao().insert(videoRecord);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVideoComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.log("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    // prepare all attached media
    public boolean prepareUploadMedia() {
        // Each preparer runs even after an earlier one failed, because &= always evaluates its
        // right side. Each one releases its prepare gate, so skipping one would leave its waiters
        // blocked. The result is true only if every preparer that ran succeeded.
        boolean result = true;
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMedia]: ==== start");

        if (hasVoice) {
            result = prepareUploadMediaVoice();
        }
        if (hasVideo) {
            result &= prepareUploadMediaVideo();
        }
        // The photo, doodle and snapshot preparers run after the video one and write the same
        // smallFilePath and smallImageInfo, so the last preparer to run decides their values.
        if (hasPhoto) {
            result &= prepareUploadMediaPhoto();
        }
        if (hasDoodle) {
            result &= prepareUploadMediaDoodle();
        }
        if (hasLocationSnap) {
            result &= prepareUploadMediaLocationSnap();
        }

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMedia]: ==== done !!!!");

        return result;
    }

    // prepare voice file info
    public boolean prepareUploadMediaVoice() {
        // Reads the whole voice file into memory, names it and hashes it. The voice gate is
        // released afterwards whatever happened. If reading failed, voiceInfo may have no data,
        // and UploadTask's voice case then fails.
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== start");
        boolean result = true;
        try {
            if ((hasVoice) && (new File(voiceFilePath).exists())) {

                if (voiceInfo == null) {
                    voiceInfo = new UploadUtils.UploadItemInfo();
                }
                voiceInfo.data = UploadUtils.readFileBytes(voiceFilePath);
                voiceInfo.fileName = new File(voiceFilePath).getName();
                voiceInfo.displayName = new File(voiceFilePath).getName();
                voiceInfo.md5 = md5OfBytes(voiceInfo.data);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVoice] Exception =", e.getMessage());
            result = false;
        }
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== smfPrepareVoiceSync.release(1) ==== ");
        voiceSemaphore.release(1);
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== done !!!!");
        return result;
    }

	/**
	 * Reads the video thumbnail into smallImageInfo and describes the video file in videoInfo. It
	 * returns false on any failure, yet it always releases videoSemaphore, so waiting connect
	 * steps never block forever.
	 */
	public boolean prepareUploadMediaVideo() {
		UploadUtils.log("UploadMediaHelperV2", " [prepareUploadMediaVideo]: ==== start");

		boolean result								= false;

		try {
			// The thumbnail path is set first and stays set even when the existence check below
			// fails.
			smallFilePath = videoItem.getThumbnailPath();
			
			// videoFilePath is used as the path of the video file itself; a null videoFilePath throws inside
			// File and ends in the catch block.
			if(hasVideo && new File(videoFilePath).exists() && new File(smallFilePath).exists())
			{
				if(smallImageInfo == null)
				{
					smallImageInfo						= new UploadUtils.UploadItemInfo();
				}
				
				Pair<Integer, Integer> imgSize = StringUtils2.getImageSize(smallFilePath);
                smallImageInfo.width = imgSize.first;
                smallImageInfo.height = imgSize.second;
                smallImageInfo.displayName                = videoItem.getDisplayName();
                smallImageInfo.fileName                   = videoItem.getDisplayName();
                smallImageInfo.data                       = UploadUtils.readFileBytes(smallFilePath);
				smallImageInfo.md5								= md5OfBytes(smallImageInfo.data);


				if(videoInfo == null)
				{
					videoInfo									= new UploadUtils.UploadItemInfo();
				}

				// The video is not loaded into memory. data stays null and the upload reads from
				// filePath, whose length becomes fileSize.
				videoInfo.data                        = null;
				videoInfo.filePath                    = videoFilePath;
                videoInfo.fileSize                    = new File(videoFilePath).length();
                // md5OfFile returns null when the file cannot be read.
                videoInfo.md5                         = md5OfFile(videoFilePath);


				if (videoUploadInfo != null) {
                    // A 12,000,000-byte file gives 3 parts, so multipart mode and maxRetries 6. A
                    // 4,000,000-byte file gives 1 part and stays single-part.
                    videoUploadInfo.partCount = getPartCount(MediaType.VIDEO, videoInfo);
					videoUploadInfo.isMultipart = (videoUploadInfo.partCount > 1);
                    // each part may be retried twice
                    maxRetries = (int) videoUploadInfo.partCount * 2;
					if (videoUploadInfo.isMultipart) {
                        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo] Enable Multipart size=" + videoUploadInfo.partCount + " and Max retry count=" + maxRetries);
					}
				}

				videoInfo.displayName              		= videoItem!=null? videoItem.getDisplayName() : "";
				videoInfo.fileName                 		= videoItem!=null? videoItem.getDisplayName() : "";
				result											= true;
				
			} else {
                String reason = "error";
				if (!new File(videoFilePath).exists()) {
                    reason = String.format("[prepareUploadMediaVideo] Video path dose not exist!! (%s)", videoFilePath);
                } else if (!new File(smallFilePath).exists()) {
                    reason = String.format("[prepareUploadMediaVideo] Video thumbnail path dose not exist!! (%s)", smallFilePath);
                } else if (!hasVideo) {
                    reason = "[prepareUploadMediaVideo] No video item";
                }
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo] Prepare upload video failed: " + reason);
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVideo] Exception =", e.getMessage());
		}
		
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== smfPrepareVideoSync.release(1) ==== ");
		videoSemaphore.release(1);

		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== done !!!!");
		return result;
	}

	/**
	 * Asks obtainImages for small and big files made from the image, then fills smallImageInfo and
	 * bigImageInfo with their sizes, bytes and MD5s. It returns true when there is no photo to
	 * prepare, and false when obtainImages gives null or anything throws. The photo gate is
	 * released in every case.
	 */
	public boolean prepareUploadMediaPhoto() {
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== start");

		boolean result								= false;

		try {
			
			if(hasPhoto && imageItem!=null)
			{
                String importId = String.valueOf(imageItem.getImageId());
                String originPath = imageItem.getPath();
        
                long startTime = System.currentTimeMillis();
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== enter");
                Pair<String, String> obtainResult = StringUtils2.obtainImages(importId, originPath,
                        -1, false);
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== leave (" + (System.currentTimeMillis() - startTime) + " ms)");
        if (obtainResult == null) {
            UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== obtain images fail !!!!");
        } else {
            this.smallFilePath = obtainResult.first;
            this.bigFilePath = obtainResult.second;

						if(smallImageInfo == null)
						{
							smallImageInfo					= new UploadUtils.UploadItemInfo();
						}

						Pair<Integer, Integer> imgSize = StringUtils2.getImageSize(smallFilePath);
						smallImageInfo.width                    = imgSize.first;
						smallImageInfo.height                   = imgSize.second;
                smallImageInfo.displayName                = imageItem.getName();
                smallImageInfo.fileName = new File(this.smallFilePath).getName();
                smallImageInfo.data                   = UploadUtils.readFileBytes(smallFilePath);
						smallImageInfo.md5								= md5OfBytes(smallImageInfo.data);


						// bigImageInfo is filled from the big file; the BIG_IMG connection takes
						// its content length from it.
						if(bigImageInfo == null)
						{
							bigImageInfo					= new UploadUtils.UploadItemInfo();
						}

						imgSize = StringUtils2.getImageSize(bigFilePath);
						bigImageInfo.width                    = imgSize.first;
						bigImageInfo.height                   = imgSize.second;
                    bigImageInfo.displayName = imageItem.getName();
                    bigImageInfo.fileName = new File(this.bigFilePath).getName();
                    bigImageInfo.data = UploadUtils.readFileBytes(bigFilePath);
						bigImageInfo.md5								= md5OfBytes(bigImageInfo.data);
						result 											= true;
		        }
			} else {
                result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaPhoto] Exception =", e.getMessage());
		}
		
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== smfPreparePhotoSync.release(1) ==== ");
		smallImageSemaphore.release(1);

		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== done !!!!");
		return result;
	}

	/**
	 * Fills both image infos from the doodle's thumb and path files and releases the photo gate.
	 * It returns true when there is no doodle to prepare, and false when a photo is also carried
	 * or reading fails.
	 */
	public boolean prepareUploadMediaDoodle() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== start");

		boolean result								= false;

		try {
			if(hasDoodle && doodleItem!=null)
			{
				boolean fumbleOps 							= false;
				
				// a doodle cannot be sent together with a photo
				if(hasPhoto){
                    UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== already had photo to upload, cannot upload doodle !!!!");
			        fumbleOps                               = false;
			    } else {
			        fumbleOps                               = true;
			    }

					this.smallFilePath 				= doodleItem.thumb;
					this.bigFilePath 				= doodleItem.path;

					if(smallImageInfo == null)
					{
						smallImageInfo							= new UploadUtils.UploadItemInfo();
					}

					Pair<Integer, Integer> imgsize = StringUtils2.getImageSize(smallFilePath);
					smallImageInfo.width                    = imgsize.first;
					smallImageInfo.height                   = imgsize.second;
                    smallImageInfo.displayName                = new File(this.smallFilePath).getName();
                    smallImageInfo.fileName = smallImageInfo.displayName;
                    smallImageInfo.data = UploadUtils.readFileBytes(smallFilePath);
					smallImageInfo.md5								= md5OfBytes(smallImageInfo.data);

					if(bigImageInfo == null)
					{
						bigImageInfo							= new UploadUtils.UploadItemInfo();
					}

					imgsize = StringUtils2.getImageSize(bigFilePath);
					bigImageInfo.width                    = imgsize.first;
					bigImageInfo.height                   = imgsize.second;
                    bigImageInfo.displayName                = new File(this.bigFilePath).getName();
                    bigImageInfo.fileName = bigImageInfo.displayName;
                    bigImageInfo.data = UploadUtils.readFileBytes(bigFilePath);
					bigImageInfo.md5								= md5OfBytes(bigImageInfo.data);

				result 											= fumbleOps;
			} else {
                result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaDoodle] Exception =", e.getMessage());
		}

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== smfPreparePhotoSync.release(1) ==== ");
		smallImageSemaphore.release(1);

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== done !!!!");
		return result;
	}

    /**
     * Uses the snapshot file as the only image, so smallImageInfo is filled from it. It returns
     * true when there is no snapshot to prepare, and false when a photo is also carried or reading
     * fails. The photo gate is released in every case.
     */
    public boolean prepareUploadMediaLocationSnap() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== start");

        boolean result = false;
        try {
            if (hasLocationSnap && locationSnapPath != null) {
                boolean handled = false;
                // a location snapshot cannot be sent together with a photo
                if (hasPhoto) {
                    UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== already had photo to upload, cannot upload Location snapshot image !!!!");
                    handled = false;
                } else {
                    handled = true;
                }

                this.smallFilePath = locationSnapPath;
                // There is no big image here: bigImageInfo is cleared below, so a BIG_IMG
                // connection gets a content length of 0.
                this.bigFilePath = null;


                if (smallImageInfo == null) {
                    smallImageInfo = new UploadUtils.UploadItemInfo();
                }
                Pair<Integer, Integer> imgsize = StringUtils2.getImageSize(smallFilePath);
                smallImageInfo.width = imgsize.first;
                smallImageInfo.height = imgsize.second;
                smallImageInfo.displayName = new File(this.smallFilePath).getName();
                smallImageInfo.fileName = smallImageInfo.displayName;

                smallImageInfo.data = UploadUtils.readFileBytes(smallFilePath);
                smallImageInfo.md5 = md5OfBytes(smallImageInfo.data);
                bigImageInfo = null;

                result = handled;
            } else {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap] Exception =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== smfPreparePhotoSync.release(1) ==== ");
        smallImageSemaphore.release(1);

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== done !!!!");
        return result;
    }

    /**
     * Opens the PUT connection for one part type. It waits for that type's prepare gate, closes
     * any connection left from before, tries to connect up to three times, stores the result in
     * that type's fields and releases that type's connection gate even on failure. It returns true
     * only when a connection was made.
     */
    private boolean buildConnection(String uploadURL, MediaType type) {
        UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== start");

        HttpURLConnection sps = null;
        DataOutputStream mediaOutput = null;
        int contentLength = 0;

        boolean result = false;


        if (type == MediaType.VOICE) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== voice (uploadURL = [" + uploadURL + "])");

            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                voiceSemaphore.acquire(1);
                voiceSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }

            // The caller made bigImageSemaphore before starting this build, so a waiter blocks
            // until the release below.
            sps = voiceConnection;
            mediaOutput = voiceOutput;
            // The content length is the size of the prepared bytes, or 0 when none were prepared.
            contentLength = (voiceInfo!=null && voiceInfo.data!=null)? voiceInfo.data.length : 0;
        } else if (type == MediaType.VIDEO) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== small (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }
            // The video connection gate is created here, after preparation, not by the caller.
            bigSemaphore = new Semaphore(0, true);
            sps = videoConnection;
            mediaOutput = videoOutput;

            // The cast keeps only the low 32 bits, so the length comes out right only for files
            // under 2^31 bytes.
            contentLength = (int) videoInfo.fileSize;

        } else if (type == MediaType.VIDEO_IMG) {
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }

            // The thumbnail connection gate is also created here.
            bigImageCompleteSemaphore = new Semaphore(0, true);
            sps = smallImageConnection;
            mediaOutput = smallImageOutput;
            // smallImageInfo and its data must be non-null here; unlike the other branches, this
            // one is not checked.
            contentLength = smallImageInfo.data.length;
        } else if (type == MediaType.SMALL_IMG) {
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                smallImageSemaphore.acquire(1);
                smallImageSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== fail !!!! ");
                return false;
            }

            sps = smallImageConnection;
            mediaOutput = smallImageOutput;
            contentLength = smallImageInfo!=null && smallImageInfo.data!=null? smallImageInfo.data.length : 0;

        } else if (type == MediaType.BIG_IMG) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== big (uploadURL = [" + uploadURL + "])");

            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                smallImageSemaphore.acquire(1);
                smallImageSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== fail !!!! ");
                return false;
            }

            sps = bigImageConnection;
            mediaOutput = bigImageOutput;
            contentLength = bigImageInfo!=null && bigImageInfo.data!=null? bigImageInfo.data.length : 0;
        }

		// drop any previous connection before opening a new one
		try {
			if(mediaOutput != null)
			{
                mediaOutput.close();
			}
			
			if(sps != null)
			{
				sps.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildConnection] Exception =", e.getMessage());
		}

		// up to three connection attempts
		Pair<HttpURLConnection, DataOutputStream> res = tryConnect(uploadURL, contentLength);
		// Each retry repeats the same request with no pause. Three nulls in a row leave res null.
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 1 ##### ");
            res = tryConnect(uploadURL, contentLength);
		}
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 2 ##### ");
            res = tryConnect(uploadURL, contentLength);
		}
		
        // Each gate is released after the fields are stored, so a woken waiter sees the new
        // connection. On failure the fields keep their previous values, which are null on a first
        // attempt or the stream closed above, so the waiting task's transfer fails.
        if (type == MediaType.VOICE) {
			if (res != null) {
				voiceConnection = res.first;
                voiceOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVoiceSync.release(1) ==== ");
			bigImageSemaphore.release(1);
        } else if (type == MediaType.VIDEO) {
			if (res != null) {
				videoConnection = res.first;
                videoOutput = res.second;
			} 			

            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoSync.release(1) ==== ");
			bigSemaphore.release(1);	
        } else if (type == MediaType.VIDEO_IMG) {
            if (res != null) {
                smallImageConnection = res.first;
                smallImageOutput = res.second;
            }

            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoImgSync.release(1) ==== ");
            bigImageCompleteSemaphore.release(1);
		} else if (type == MediaType.SMALL_IMG) {
			if (res != null) {
				smallImageConnection = res.first;
                smallImageOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnSmallSync.release(1) ==== ");
			progressSemaphore.release(1);
		} else if (type == MediaType.BIG_IMG) {
			if (res != null) {
				bigImageConnection = res.first;
                bigImageOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnBigSync.release(1) ==== ");
			bigConnSync.release(1);
		}
		
        UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== done !!");
		if (res != null) {
			return true;
		}
        return result;
	}

	/**
	 * Opens the connection for one video part, identified by its 1-based index, using that part's
	 * URL and size, and stores it on the part. Only VIDEO is handled; for any other type the URL
	 * stays empty, every attempt fails and false is returned.
	 */
	private boolean buildSinglePartConnection(MediaType type, int idx) {
        UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] ======== start(index=" + idx + ")");

        HttpURLConnection sps = null;
        DataOutputStream mediaOutput = null;
        int contentLength = 0;
        UploadUtils.VideoUploadInfo.Part chunk = null;
        String uploadURL = "";
        boolean result = true;

        if (type == MediaType.VIDEO) {
            // videoUploadInfo must be non-null here; a missing part returns false before waiting
            // on the prepare gate.
            chunk = videoUploadInfo.getPart(idx);
            if (chunk == null) {
                return false;
            }
            uploadURL = chunk.url;
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
				videoSemaphore.acquire(1);
				videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
			} catch (InterruptedException e) {
				e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
				return false;
			}
            sps = chunk.connection;
            mediaOutput = chunk.outputStream;
            contentLength = (int) chunk.size;
        }


		try {
            if (mediaOutput != null) {
                mediaOutput.close();
			}
			
			if(sps != null)
			{
				sps.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildSinglePartConnection] Exception =", e.getMessage());
		}

        // Same three attempts as buildConnection.
        Pair<HttpURLConnection, DataOutputStream> res = tryConnect(uploadURL, contentLength);
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 1 ##### ");
            res = tryConnect(uploadURL, contentLength);
		}
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 2 ##### ");
            res = tryConnect(uploadURL, contentLength);
		}


        if (res != null) {
            if (type == MediaType.VIDEO) {
				chunk.connection = res.first;
                chunk.outputStream = res.second;
            }
        } else {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] Error!!! result==null");
		}

        result = res != null;

        UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] ======== done !!");
        return result;
	}

    /**
     * Opens one HttpURLConnection for a PUT of exactly contentLength bytes and returns it with its
     * output stream, or null if any step throws.
     */
    private Pair<HttpURLConnection, DataOutputStream> tryConnect(String uploadURL, int contentLength) {
        UploadUtils.log("UploadMediaHelperV2", "[tryConnect] ======== start");

        Pair<HttpURLConnection, DataOutputStream> result = null;

        DataOutputStream stream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(uploadURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            UploadUtils.log("UploadMediaHelperV2", "[tryConnect] Use Default HttpURLConnection");

			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setConnectTimeout(30 * 1000);

            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("User-Agent", "");
            urlConnection.setRequestProperty("Content-Type", "");
            urlConnection.setRequestProperty("Connection", "close");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Fixed-length streaming sends the body as it is written, under that Content-Length,
            // so exactly contentLength bytes must be written for the request to succeed.
            urlConnection.setFixedLengthStreamingMode(contentLength);

            // getOutputStream makes the actual connection, so network errors show up here.
            stream = new DataOutputStream(urlConnection.getOutputStream());
        } catch (SocketException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SocketException =", e.getMessage());
        } catch (EOFException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] EOFException =", e.getMessage());
        } catch (SSLException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SSLException =", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] IOException =", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] Exception =", e.getMessage());
        }

        if (stream != null && urlConnection != null) {
            result = Pair.create(urlConnection, stream);
        }
        return result;
    }

    /**
     * Number of parts for an item. It is 1 for types other than video and for items with neither
     * bytes nor a file path. For a video it is the file size divided by 5 MiB, rounded up.
     */
    private long getPartCount(MediaType type, UploadUtils.UploadItemInfo uploadItemInfo) {
        if (uploadItemInfo == null) {
            return 1;
        }
        if (uploadItemInfo.data == null && (uploadItemInfo.filePath == null || uploadItemInfo.filePath.isEmpty())) {
            return 1;
        }

        final long fileSize = uploadItemInfo.fileSize;
        long partCount = 1;
        // 5,242,880 bytes gives exactly 1 part, 5,242,881 gives 2, and a 0-byte file gives 0.
        if (type == MediaType.VIDEO) {
            // videos are sent in parts of 5 MiB
            partCount = (long) Math.ceil(fileSize / 5.24288E06);
        }
        return partCount;
    }

    /**
     * A second callback shape with start, complete, fail and cancel. The helper's own reports go
     * through UploadListener.
     */
    public interface UploadCallback {
        void onStart(UploadMediaHelper helper);

        void onComplete(UploadMediaHelper helper);

        void onFail(UploadMediaHelper helper);

        void onCancel(UploadMediaHelper helper);
    }

    /**
     * One transfer of one part type. doInBackground waits for preparation, reuses or builds the
     * connection, sends the bytes as a single request or as parallel video parts, then hands the
     * result to the listener, which starts the completion request.
     */
    private class UploadTask extends AsyncTask<String, Integer, Boolean> {
        private MediaType mediaType = null;
        /**
         * data is the body held in memory. When it is null, doUpload streams offset bytes from
         * filePath instead.
         */
        private byte[] data = null;
        private String filePath = null;
        private long offset = 0L;
        private HttpURLConnection connection = null;
        private DataOutputStream outputStream = null;
        /**
         * ETag of the finished upload, which onTaskFinished copies into the helper.
         */
        private String eTag = null;
        private ProgressListener listener = null;

        public UploadTask(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        /**
         * Name used only for the log line. Video and thumbnail tasks log as unknown.
         */
        private String getTypeName() {
            switch (mediaType) {
                case BIG_IMG:
                    return "big";
                case SMALL_IMG:
                    return "small";
                case VOICE:
                    return "voice";
                default:
                    return "unknown";
            }
        }

        /**
         * The string arguments are not read; each case takes its URL from the helper's fields. The
         * result goes to the listener before this method returns.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== start");
            boolean success = false;
            String threadName = "";
            switch (mediaType) {
                case VOICE:
                    threadName = "Upload_Voice_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                        voiceSemaphore.acquire(1);
                        voiceSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
                        // The connection is reused only when step 1 built one in this attempt,
                        // which means the gate exists and no failure has been counted. Otherwise
                        // the task builds its own, creating the gate first so buildConnection can
                        // release it.
                        if (bigImageSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (voice) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            bigImageSemaphore = new Semaphore(0, true);
                            if (!buildConnection(voiceUploadUrl, MediaType.VOICE)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (voice) !!! === Fail ###");
                                return false;
                            }
                        }
                        // Without prepared bytes the voice case fails at once, because voice has
                        // no path that reads from the file.
                        if (voiceInfo != null && voiceInfo.data != null) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== enter ");
                            bigImageSemaphore.acquire(1);
                            bigImageSemaphore.release(1);
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== leave ");
                            connection = voiceConnection;
                            outputStream = voiceOutput;
                            data = voiceInfo.data;
                        }
                        else {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== byteArr in VoiceUploadMedia is null");
                            return false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync or smfConnVoiceSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case BIG_IMG:
                    threadName = "Upload_Big_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                        smallImageSemaphore.acquire(1);
                        smallImageSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
                        // Same reuse rule for the big image, based on bigConnSync.
                        if (bigConnSync == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (big) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            bigConnSync = new Semaphore(0, true);
                            if (!buildConnection(originalUploadUrl, MediaType.BIG_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (big) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== enter ");
                        bigConnSync.acquire(1);
                        bigConnSync.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== leave ");
                        connection = bigImageConnection;
                        outputStream = bigImageOutput;
                        // The big-image task sends bigImageInfo's bytes. If bigImageInfo or its
                        // data is null, data stays null.
                        if (bigImageInfo != null && bigImageInfo.data != null)
                            data = bigImageInfo.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnBigSync .acquire(1) + release(1) (big) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case SMALL_IMG:
                    threadName = "Upload_Small_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                        smallImageSemaphore.acquire(1);
                        smallImageSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (smal) ==== leave ");

                        // This follows the same rule, keyed on progressSemaphore, with
                        // thumbnailUploadUrl as the source.
                        if (progressSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            progressSemaphore = new Semaphore(0, true);
                            if (!buildConnection(thumbnailUploadUrl, MediaType.SMALL_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== enter ");
                        progressSemaphore.acquire(1);
                        progressSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== leave ");
                        connection = smallImageConnection;
                        outputStream = smallImageOutput;
                        // The small-image task sends smallImageInfo's bytes, and data stays null
                        // when they are missing.
                        if (smallImageInfo != null && smallImageInfo.data != null)
                            data = smallImageInfo.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnSmallSync .acquire(1) + release(1) (smal) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case VIDEO_IMG:
                    threadName = "Upload_Small_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                        videoSemaphore.acquire(1);
                        videoSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
                        // The thumbnail's gate is created inside buildConnection, so no gate is
                        // made here before the build.
                        if (bigImageCompleteSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            if (!buildConnection(thumbnailUploadUrl, MediaType.VIDEO_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
                        bigImageCompleteSemaphore.acquire(1);
                        bigImageCompleteSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
                        connection = smallImageConnection;
                        outputStream = smallImageOutput;
                        // smallImageInfo must hold the thumbnail bytes. A null here throws and is
                        // caught below as a failure.
                        data = smallImageInfo.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case VIDEO:
                    threadName = "Upload_Video_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                        videoSemaphore.acquire(1);
                        videoSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
                        // Same reuse rule for the video, based on bigSemaphore.
                        if (bigSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (Video) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            boolean ret = false;
                            // In multipart mode no connection is built here
                            if (videoUploadInfo.isMultipart) {
                                ret = true;
                            } else {
                                UploadUtils.VideoUploadInfo.Part chunk = videoUploadInfo.getPart(1);
                                if (chunk != null) {
                                    ret = buildConnection(chunk.url, MediaType.VIDEO);
                                }
                            }

                            if (!ret) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (video) !!! === Fail ###");
                                return false;
                            }
                        }

                        // Multipart mode skips the connection gate, because each part thread opens
                        // its own connection.
                        if (videoUploadInfo.isMultipart) {
                            data = videoInfo.data;
                        } else {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
                            bigSemaphore.acquire(1);
                            bigSemaphore.release(1);
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
                            connection = videoConnection;
                            outputStream = videoOutput;
                            data = videoInfo.data;
                        }

                        // offset here is the total number of bytes doUpload streams, which is the
                        // whole file size, not a start position.
                        filePath = videoInfo.filePath;
                        offset = videoInfo.fileSize;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                default:
                    UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: MediaType unknown ==== return fail");
                    return false;
            }
            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== upload " + getTypeName());
            Thread.currentThread().setName(threadName);

            // A multipart video goes through the part threads. Everything else needs the stream
            // taken above and is sent in one request.
            if (isVideoReady()) {
                success = doUploadMultiPart();
            }
            else {
                if (outputStream == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== done #### mOut == null");
                }
                else {
                    success = doUpload();
                }
            }

            UploadUtils.log("Upload Performance", "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== start");
            // setListener must have been called before execution. The listener runs the completion
            // request on this thread.
            listener.onTaskFinished(this, success);
            UploadUtils.log("Upload Performance", "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== end");

            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== done !!! success = " + success);
            return success;
        }

        /**
         * AsyncTask calls this on the UI thread with the values given to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        protected void reportProgress(Integer... progress) {
            ProgressListener current = listener;
            if (current != null) {
                current.onProgress(mediaType, progress[0].intValue());
            }
        }

        private void setListener(ProgressListener listener) {
            this.listener = listener;
        }

        /**
         * True only for a VIDEO task whose part list is in multipart mode.
         */
        private boolean isVideoReady() {
            if (mediaType == MediaType.VIDEO && UploadMediaHelper.this.videoUploadInfo != null) {
                return UploadMediaHelper.this.videoUploadInfo.isMultipart;
            } else {
                return false;
            }
        }

        /**
         * Only video progress is computed here, as uploaded bytes over total bytes across all
         * parts. Every other type returns 0.
         */
        private int computeProgress() {
            int percent = 0;
            switch (mediaType) {
                case VIDEO:
                    {
                        long total = 0;
                        long current = 0;
                        // Chunk positions are 1-based up to getPartCount(), inclusive.
                        for (int pos=1; pos<=UploadMediaHelper.this.videoUploadInfo.getPartCount(); ++pos) {
                            UploadUtils.VideoUploadInfo.Part item = UploadMediaHelper.this.videoUploadInfo.getPart(pos);
                            if (item == null) {
                                continue;
                            }
                            // With parts of 5,242,880, 5,242,880 and 1,514,240 bytes that have
                            // 5,242,880, 2,621,440 and 0 uploaded, the total is 7,864,320 of
                            // 12,000,000, which gives 65 after integer division.
                            current += item.getUploadedSize();
                            total += item.size;
                        }
                        // An empty part list gives a total of 0, and the check skips the division,
                        // so percent stays 0.
                        if (total > 0) {
                            percent = (int) (current * 100 / total);
                        }
                    }
                    break;
                case BIG_IMG:
                case SMALL_IMG:
                case VOICE:
                case VIDEO_IMG:
                default:
                    break;
            }
            return percent;
        }

        /**
         * Writes the body in 10 KiB pieces, from memory or from the file, and reports progress
         * after each piece. It then closes the stream, reads the response code, and succeeds only
         * on 200 with an ETag header, keeping that header's first value. The task's connection and
         * stream are set to null in every case.
         */
        private boolean doUpload() {
            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== start");
            UploadUtils.log("UploadMediaHelperV2", "[do_upload]: ==== start");
            boolean success = false;

            if (this.outputStream == null) {
                return success;
            }

            int responseCode = 400; //HttpURLConnection.HTTP_BAD_REQUEST
            FileInputStream inputStream = null;
            try {
                UploadUtils.log("Upload Performance", "U.2 upload data ======== start");
                if (this.data != null) {
                    long offset = 0;
                    long chunkSize = 10*1024;
                    long sizeLimit = this.data.length;
                    while (offset < sizeLimit) {
                        long remain = sizeLimit - offset;
                        if (remain > chunkSize) {
                            remain = chunkSize;
                        }

                        // A 25,600-byte body is written as 10,240, 10,240 and 5,120 bytes,
                        // publishing 40, 80 and 100.
                        this.outputStream.write(this.data, (int)offset, (int)remain);

                        // Cancellation is checked after each piece and becomes a SocketException,
                        // so the same cleanup as for a network error runs.
                        if (isCancelled()) {
                            throw new SocketException("connection abort !!!");
                        }

                        offset += remain;
                        publishProgress(new Integer[]{(int)(offset*100L/sizeLimit)});
                    }
                } else {
                    long offset = 0;
                    int buffSize = 10 * 1024;
                    // Streams this.offset bytes, which the VIDEO case set to the file size.
                    long sizeLimit = this.offset;
                    inputStream = new FileInputStream(this.filePath);
                    byte[] buff = new byte[buffSize];
                    while (offset < sizeLimit) {
                        long remain = sizeLimit - offset;
                        if (remain > buffSize) {
                            remain = buffSize;
                        }
                        int read = inputStream.read(buff);
                        if (read == -1) {
                            Log.e("UploadMediaHelperV2", "inputStream.read() read fail");
                            break;
                        }
                        if (read != remain) {
                            Log.w("UploadMediaHelperV2",
                                    "write: " + read + " vs " + remain);
                        }
                        this.outputStream.write(buff, 0, (int)remain);

                        if (isCancelled()) {
                            inputStream.close();
                            inputStream = null;
                            throw new SocketException("connection abort !!!");
                        }

                        offset += remain;
                        publishProgress(new Integer[]{(int)(offset*100/sizeLimit)});
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                }

                this.outputStream.flush();
            } catch (SocketException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] SocketException =", e.getMessage());
            } catch (EOFException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] EOFException =", e.getMessage());
            } catch (SSLException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] SSLException =", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] IOException =", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] Exception =", e.getMessage());
            } finally {
                UploadUtils.log("UploadMediaHelperV2", "[do_upload] ======== finally");
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                    }
                    UploadUtils.log("UploadMediaHelperV2", "[do_upload] ======== mOut.close()");
                    if (this.connection != null) {
                        // getResponseCode waits for the server's answer to the body just closed.
                        // If it throws, the default of 400 is kept.
                        responseCode = this.connection.getResponseCode();
                    }
                    UploadUtils.log("UploadMediaHelperV2", "[do_upload] ======== mConn.getResponseCode()");
                } catch (EOFException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally EOFException =", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally IOException =", e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally IllegalStateException =", e.getMessage());
                }

                if (this.connection != null) {
                    this.connection.disconnect();
                }
                UploadUtils.log("UploadMediaHelperV2", "[do_upload] ======== mConn.disconnect()");
                // Only 200 counts. Any other code, or a 200 without an ETag header, leaves success
                // false.
                if (responseCode == 200) { //HttpURLConnection.HTTP_OK
                    Map<String, List<String>> headerMap = this.connection.getHeaderFields();
                    List<String> eTagList = headerMap.get("ETag");
                    if (eTagList != null && !(eTagList.size() < 1)) {
                        this.eTag = eTagList.get(0);
                        success = true;
                        UploadUtils.log("UploadMediaHelperV2", "[do_upload]: ==== done !!!! success");
                    }
                }

                this.connection = null;
                this.outputStream = null;
                UploadUtils.log("UploadMediaHelperV2", "[do_upload]: ==== done #### responseCode = " + responseCode);
                UploadUtils.log("Upload Performance", "U.2 upload data ======== end");
            }

            UploadUtils.log("Upload Performance", "U.2 do_upload(); ======== end");
            return success;
        }

        /**
         * Starts one thread for each video part that has not yet succeeded, then checks every 100
         * ms until all parts have finished, publishing progress each time. It returns true only if
         * every part succeeded.
         */
        private boolean doUploadMultiPart() {
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); ======== start");
            UploadUtils.log("UploadMediaHelperV2", "[do_uploadMultiPart]: ==== start");
            for (int start = 1; start <= UploadMediaHelper.this.videoUploadInfo.getPartCount(); start++) {
                UploadUtils.VideoUploadInfo.Part item = UploadMediaHelper.this.videoUploadInfo.getPart(start);
                do {
                    if (item == null) {
                        break;
                    }
                    // Parts that already succeeded, for example in an earlier attempt, are
                    // skipped, so a retry sends only the rest again.
                    if (item.success) {
                        UploadUtils.log("UploadMediaHelperV2", String.format("[do_uploadMultiPart]: task(%d) is already successfully", start));
                        break;
                    }
                    // The finished flag and the uploaded size are reset before the thread starts,
                    // so the loop below waits for this part and its progress starts at 0.
                    item.finished = false;
                    item.setUploadedSize(0L);
                    Thread thread = new Thread(new UploadDataRunnable(item));
                    thread.start();
                } while (false);
            }

            // Poll until every chunk has finished, reporting progress meanwhile
            publishProgress(new Integer[]{computeProgress()});
            // The loop ends only when every part is marked finished, which each part thread does
            // when it ends.
            while (!UploadMediaHelper.this.videoUploadInfo.isAllDone()) {
                try {
                    Thread.sleep(100);
                    publishProgress(new Integer[]{computeProgress()});
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean allSuccess = UploadMediaHelper.this.videoUploadInfo.isAllSuccess();
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); result = " + allSuccess);
            UploadUtils.log("Upload Performance", "U.2 do_uploadMultiPart(); ======== end");
            return allSuccess;
        }

        /**
         * Sends one video part. It opens the part's connection, skips to the part's offset in the
         * file, writes the part's bytes in CHUNK_BUFFER_SIZE pieces and records success from the
         * response.
         */
        private class UploadDataRunnable implements Runnable {
            private UploadUtils.VideoUploadInfo.Part chunk = null;

            public UploadDataRunnable(UploadUtils.VideoUploadInfo.Part i_chunk) {
                chunk = i_chunk;
            }

            public void run() {
                // treated as a failure unless the server answers otherwise
                int responseCode = 400;
                boolean success = false;
                UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start");

                // A null chunk returns at once. A failed connection marks the chunk finished and
                // unsuccessful before returning.
                if (chunk == null) {
                    // A failed connection marks the part finished and unsuccessful, so the loop in
                    // doUploadMultiPart can still end.
                    return;
                }
                UploadUtils.log("Upload Performance", "Running task index = " + chunk.index);
                boolean build = buildSinglePartConnection(MediaType.VIDEO, chunk.index);
                if (chunk.outputStream == null || !build) {
                    UploadUtils.log("Upload Performance", "Error!! buildSinglePartConnection failed");
                    chunk.success = false;
                    chunk.finished = true;
                    return;
                }
                FileInputStream inputStream = null;
                try {
                    UploadUtils.log("Upload Performance", "U.2 upload data thread ======== start uploading");
                    // upload file
                    inputStream = new FileInputStream(filePath);
                    // Part 3 of a 12,000,000-byte video skips 10,485,760 bytes, then writes
                    // 1,514,240 bytes as 147 full pieces of 10,240 and a last one of 8,960.
                    inputStream.skip(chunk.offset);

                    long bufferSize = CHUNK_BUFFER_SIZE;
                    byte[] buffer = new byte[(int) bufferSize];
                    int bytesRead = 0;

                    // Progress is stored on the part itself, and computeProgress reads it from the
                    // loop in doUploadMultiPart.
                    while (chunk.getUploadedSize() < chunk.size) {
                        long readLength = chunk.getUploadedSize();
                        long writeLength = chunk.size - readLength;
                        writeLength = writeLength > bufferSize ? bufferSize : writeLength;
                        bytesRead = inputStream.read(buffer);

                        if (bytesRead != -1) {{ // Read success

                            if (bytesRead != writeLength) {
                                Log.w(TAG, "write: " + bytesRead + " vs " + writeLength);
                            }
                            chunk.outputStream.write(buffer, 0, (int) writeLength);
                            if (isCancelled()) {
                                inputStream.close();
                                throw new SocketException("connection abort !!!");
                            } else {
                                readLength += writeLength;
                                chunk.setUploadedSize(readLength);
                            }
                            continue;
                        }}

                        Log.e(TAG, "inputStream.read() read fail");
                        break;
                    } // while
                    inputStream.close();

                    chunk.outputStream.flush();

                } catch (SocketException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] SocketException =", e.getMessage());
                } catch (EOFException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] EOFException =", e.getMessage());
                } catch (SSLException e) { 
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] SSLException =", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] IOException =", e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] Exception =", e.getMessage());
                }
                finally {

                    UploadUtils.log("Upload Performance", "U.2 upload data ======== finally: task(" + chunk.index + ")");
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        if (chunk.outputStream != null) {
                            chunk.outputStream.close();
                        }
                        UploadUtils.log("Upload Performance", "U.2 upload data ======== outputStream.close()");

                        if (chunk.connection != null) {
                            responseCode = chunk.connection.getResponseCode();
                        }
                        UploadUtils.log("Upload Performance", "U.2 upload data ======== connection.getResponseCode()");

                    } catch (EOFException e) {
                        e.printStackTrace();
                        UploadUtils.logError(TAG, "[UploadDataRunnable] finally EOFException =", e.getMessage());
                    }  catch (IOException e) {
                        e.printStackTrace();
                        UploadUtils.logError(TAG, "[UploadDataRunnable] finally IOException =", e.getMessage());
                    }

                    if (chunk.connection != null) {
                        chunk.connection.disconnect();
                    }
                    UploadUtils.log("Upload Performance", "U.2 upload data ======== connection.disconnect()");

                    if (responseCode == 200) {
                        List<String> partEtagList = chunk.connection.getHeaderFields().get("ETag");
                        if (partEtagList != null && partEtagList.size() >= 1)
                        {
                            // Each part writes its ETag into the enclosing task's eTag field, so
                            // after a multipart upload that field holds the value from whichever
                            // part wrote it last.
                            eTag = partEtagList.get(0);
                            success = true;
                            UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done !!!! success: task(" + chunk.index + ")");
                        }
                    }
                    chunk.connection = null;
                    chunk.outputStream = null;
                    UploadUtils.log("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done #### responseCode = " + responseCode);
                    UploadUtils.log("Upload Performance", "U.2 upload data ======== end: task(" + chunk.index + ")");
                }

                // Marks the part done for the loop in doUploadMultiPart, with its result already
                // stored.
                chunk.success = success;
                chunk.finished = true;
            }
        }
    }

    /**
     * Returns the helper from inside anonymous classes, where this would refer to the inner
     * object.
     */
    private UploadMediaHelper self() {
        return this;
    }

    private void reset() {

    }

    /**
     * Hex MD5 of the bytes. It returns null for null input or if MD5 is unavailable.
     */
    private String md5OfBytes(byte[] bytes) {
        if (bytes == null)
            return null;

        long startTime = System.currentTimeMillis();
        String md5Str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] hash = md.digest();
            md5Str = toHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        UploadUtils.log("Upload Performance", "*******" + " getMD5(len=" + bytes.length + ") = " + (endTime - startTime) + " ms");
        return md5Str;
    }

    /**
     * Reads the file through MD5 in 1 KiB pieces, so a large video never has to be held in memory.
     * A missing file or a read error returns null.
     */
    private String md5OfFile(String path) {
        String md5String;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1024];

            int readSize = 0;
            while ((readSize = fis.read(buf)) != -1) {
                md.update(buf, 0, readSize);
            }
            byte[] hash = md.digest();
            md5String = toHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5String;
    }

    /**
     * Two lowercase hex digits per byte: 0x0A becomes 0a, and a byte of -1 becomes ff through the
     * & 0xff mask, so an MD5 gives 32 characters.
     */
    private static String toHexString(byte[] b) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < b.length; ++i) {
            int h = b[i] & 0xff;
            String hex = Integer.toHexString(h);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }

        return builder.toString();
    }
}
