package com.torletro.you.pages;

import com.torletro.you.database.MediaRecord;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.TaskExecutor;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.Semaphore;

/**
 * Helper to upload the voice, video and photo parts of a message.
 */
public class UploadMediaHelper {

    /**
     * VIDEO_IMG is grouped with the small image: its URL goes to smallImageUrl and its progress to
     * smallImageProgress. Its result, however, is recorded in videoResult.
     */
    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG
    }

    /**
     * FAIL_NONE is the starting value. The task callback sets one of the UPLOAD reasons when a
     * task reports failure.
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
        FAIL_BIG_COMPLETE;
    }

    public interface UploadListener {
        void onStart(UploadMediaHelper helper);
        void onStep2Complete(UploadMediaHelper helper);
        void onStep3Complete(UploadMediaHelper helper);
        void onProgress(UploadMediaHelper helper);
    }

    /**
     * This is static, so every helper instance shares the same limit.
     */
    private static int maxRetries = 2;

    private UploadUtils.UploadState externalCallback = null;

    private String smallImageUrl = null;
    private String bigImageUrl = null;
    private String uploadId = null;
    private String videoUrl = null;
    private String bigImagePath = null;
    private ImageItem imageItem = null;
    private String coverPath = null;
    private VideoItem videoItem = null;
    private String locationSnapPath = null;
    private String photoId = null;
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;
    private MediaRecord mediaRecord = null;
    private MediaRecord extraMediaRecord = null;
    private TaskExecutor taskExecutor = new TaskExecutor(1);
    private UploadListener listener = null;
    /**
     * Each result starts as STEP_1_FAIL and stays that way until a task callback overwrites it.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private MessageObj message = null;
    private String chatId = null;
    private String description = null;
    private String videoDuration = null;

    private int smallImageProgress = 0;
    private int bigImageProgress = 0;
    private int voiceProgress = 0;
    private int videoProgress = 0;

    private String accessToken = null;
    private String resultUrl = null;

    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    private boolean hasDoodle = false;
    private boolean hasLocationSnap = false;

    private FailReason failReason = FailReason.FAIL_NONE;

    private boolean aborted = false;
    private Object abortLock = null;
    private UploadTask currentTask = null;

    private HttpURLConnection voiceConnection = null;
    private DataOutputStream voiceOutput = null;
    private HttpURLConnection videoConnection = null;
    private DataOutputStream videoOutput = null;
    private HttpURLConnection smallImageConnection = null;
    private DataOutputStream smallImageOutput = null;
    private HttpURLConnection bigImageConnection = null;
    private DataOutputStream bigImageOutput = null;

    /**
     * These start with zero permits, so an acquire blocks until another thread releases. Fairness
     * hands out permits in the order the waiters arrived.
     */
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore smallImageSemaphore = new Semaphore(0, true);

    Semaphore bigImageSemaphore = null;
    Semaphore bigSemaphore = null;
    Semaphore progressSemaphore = null;
    Semaphore bigConnSync = null;
    Semaphore bigImageCompleteSemaphore = null;

    private int failCount = 0;

    private UploadTask pendingTask = null;

    private final Object messageLock = new Object();
    private final Object completionLock = new Object();

    /**
     * Each flag is checked before waiting on its lock, so a notification that came before the wait
     * is not missed.
     */
    private boolean bigImageNotified = false;
    private boolean fileNotified = false;
    private boolean deferredStart = true;

    public UploadMediaHelper(String albumId, MessageObj message, String accessToken, String locationSnapPath) {
        this.albumId = albumId;
        this.message = message;
        this.accessToken = accessToken;
        this.locationSnapPath = locationSnapPath;

        if (this.locationSnapPath != null && (new File(this.locationSnapPath).exists())) {
            this.hasLocationSnap = true;
        }

        this.hasMessage = (this.message != null);
        // If reading the chat id throws, the exception is only logged. chatId stays null and
        // construction still succeeds.
        if (this.message != null) try {
            chatId = this.message.getChatId();
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.errorLog("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", e.getMessage());
        }
    }

    public UploadMediaHelper(String albumId, ImageItem imageItem) {
        this.albumId = albumId;
        this.imageItem = imageItem;

        if (this.imageItem != null) {
            this.hasPhoto = true;
            this.bigImagePath = this.imageItem.getImagePath();
        }
    }

    public UploadMediaHelper(
            String albumId,
            ImageItem imageItem,
            String voiceAlbumId,
            String coverPath,
            String videoAlbumId,
            VideoItem videoItem,
            MessageObj message,
            String accessToken) {

        // hasPhoto and bigImagePath are set only when imageItem is non-null.
        this(albumId, imageItem); // related fields are assigned inside this constructor
        this.voiceAlbumId = voiceAlbumId;
        this.videoAlbumId = videoAlbumId;
        this.coverPath = coverPath;
        this.videoItem = videoItem;
        this.message = message;
        this.accessToken = accessToken;

        // hasVoice depends on the cover file existing on disk, not on voiceAlbumId.
        if (this.coverPath != null && (new File(this.coverPath).exists())) {
            this.hasVoice = true;
        }

        if (this.videoItem != null) {
            String videoPath = this.videoItem.getVideoPath();
            // hasVideo is set and externalCallback is created only when the video file exists. A
            // missing file leaves externalCallback null.
            if (new File(videoPath).exists()) {
                this.hasVideo = true;
                externalCallback = new UploadUtils.UploadState();
            }

            // These are assigned even when the video file is missing.
            videoDuration = String.valueOf(this.videoItem.getDuration());
            photoId = this.videoItem.getVideoPath();
        }

        this.hasMessage = (this.message != null);
        // The description is read first. If that read throws, chatId is not assigned.
        if (this.message != null) try {
            description = this.message.getString("description");
            chatId = this.message.getChatId();
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.errorLog("UploadMediaHelperV2", "[UploadMediaHelper] Exception =", e.getMessage());
        }
    }

    public void resetFailCount() {
        failCount = 0;
    }

    public void increaseFailCount() {
        ++failCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * The context is rebuilt on every call, so the returned value reflects the current fields.
     */
    public String getUploadContext() {
        buildUploadContext();
        return resultUrl;
    }

    /**
     * A null context returns false and leaves resultUrl unchanged. Otherwise the return value
     * comes from applyUploadContext.
     */
    public boolean setUploadContext(String inContext) {
        if (inContext != null) {
            resultUrl = inContext;
            return applyUploadContext();
        } else {
            return false;
        }
    }

    private interface ProgressListener {
        void onTaskFinished(UploadTask task, boolean succeeded);
        void onProgress(MediaType type, int progress);
    }

    // Receives completion and progress of the single upload tasks
    private ProgressListener callback = new ProgressListener() {

        @Override
        public void onTaskFinished(UploadTask task, boolean result) {
            UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== start");

            if (task.mediaType == MediaType.VOICE) {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, input result=" + result);
                if (result) {
                    uploadId = task.eTag;
                    uploadVoiceComplete();
                } else {
                    // With a message attached, a failure counts as step 2; without one, as step 3.
                    // The same rule applies to the other media types.
                    voiceResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_VOICE_FAIL : UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                    failReason = FailReason.FAIL_VOICE_UPLOAD;
                }
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Voice, done");

            } else if (task.mediaType == MediaType.VIDEO) {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + result);
                if (result) {
                    videoUrl = task.eTag;
                    uploadVideoComplete();
                } else {
                    videoResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                    failReason = FailReason.FAIL_VIDEO_UPLOAD;
                }
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");

            } else if (task.mediaType == MediaType.VIDEO_IMG) {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + result);
                // A successful cover upload marks the video as STEP_2_SUCCESS. The video's own
                // completion is handled in the VIDEO branch.
                if (result) {
                    smallImageUrl = task.eTag;
                    videoResult = UploadUtils.UploadResultType.STEP_2_SUCCESS;
                } else {
                    videoResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Video, done");

            } else if (task.mediaType == MediaType.SMALL_IMG) {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Small Photo, input result=" + result);
                if (result) {
                    smallImageUrl = task.eTag;
                    uploadSmallComplete();
                } else {
                    photoStatus = hasMessage ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                    failReason = FailReason.FAIL_SMALL_UPLOAD;
                }
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Small Photo, done");

            } else {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, input result=" + result);
                if (result) {
                    bigImageUrl = task.eTag;
                    uploadBigComplete();
                } else {
                    // A big-image failure is not recorded right away. The callback thread blocks
                    // on messageLock until bigImageNotified is set, unless it is already set. If
                    // the wait is interrupted, photoStatus and failReason keep their previous
                    // values.
                    if (hasMessage) {
                        synchronized (messageLock) {
                            if (!bigImageNotified) try {
                                messageLock.wait();
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } else {
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            }
                        }
                    } else {
                        // Without a message, the same wait uses completionLock and fileNotified.
                        synchronized (completionLock) {
                            if (!fileNotified) try {
                                completionLock.wait();
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } else {
                                photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                failReason = FailReason.FAIL_BIG_UPLOAD;
                            }
                        }
                    }
                }
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete] -- Upload Big Photo, done");
            }

            UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onComplete]: ==== done !!!");
        }

        @Override
        public void onProgress(MediaType type, int progress) {
            UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== start");

            // With no listener, the progress values are not stored either.
            if (listener == null) {
                UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                return;
            }

            if (type == MediaType.VOICE) {
                voiceProgress = progress;
            } else if (type == MediaType.SMALL_IMG || type == MediaType.VIDEO_IMG) {
                smallImageProgress = progress;
            } else if (type == MediaType.BIG_IMG) {
                bigImageProgress = progress;
            } else {
                videoProgress = progress;
            }

            listener.onProgress(self());

            UploadUtils.debugLog("UploadMediaHelperV2", "[onUploadTaskCallback.onProgress]: ==== done !!!");
        }
    };
}
